/*
 * Username, email and password sent to the server's registration call.
 */
package com.soldelio.guanelfi

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String
)
