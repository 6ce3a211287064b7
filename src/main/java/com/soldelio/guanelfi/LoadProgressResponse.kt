package com.soldelio.guanelfi

/**
 * level and message stay null when the JSON leaves them out.
 */
data class LoadProgressResponse(
    val success: Boolean,
    val level: Int?,  // Nivel del usuario
    val message: String?
)
