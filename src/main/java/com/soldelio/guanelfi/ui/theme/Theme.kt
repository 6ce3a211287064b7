/*
 * Wraps content in MaterialTheme with its default colors, typography and shapes.
 */
package com.soldelio.guanelfi.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun GuanelfiTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
