/*
 * Registration result: a success flag plus the server's message text.
 */
package com.soldelio.guanelfi

data class RegisterResponse(
    val success: Boolean,
    val message: String
)
