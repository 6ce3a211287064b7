/*
 * Handles a failed progress download: logs the error, shows a long toast, then goes to the
 * getSavedLocalLevel level with saveRemote off and clears isProcessingTransition.
 */
package com.soldelio.guanelfi

import android.util.Log
import android.widget.Toast

fun MainActivity.handleLoadProgressFailure(e: Exception) {
    Log.e("LoadGameProgress", "Error de conexión", e)

    val fallbackLevel = getSavedLocalLevel()
    Toast.makeText(
        this,
        "No se pudo sincronizar. Continuando en el nivel $fallbackLevel.",
        Toast.LENGTH_LONG,
    ).show()
    goToLevel(fallbackLevel, reason = "load_progress_fallback_level_$fallbackLevel", saveRemote = false)
    isProcessingTransition = false
}
