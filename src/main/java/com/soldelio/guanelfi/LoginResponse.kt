package com.soldelio.guanelfi

// Respuestas de la API
data class LoginResponse(
    val success: Boolean,
    val message: String,
    val user_id: Int?,       // Opcional
    val token: String?       // Opcional
)
