/*
 * Save outcome: a success flag and message, with no level returned.
 */
package com.soldelio.guanelfi

data class SaveProgressResponse(
    val success: Boolean,
    val message: String
)
