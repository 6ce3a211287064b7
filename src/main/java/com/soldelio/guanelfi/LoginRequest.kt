/*
 * Email and password pair sent to the server's login call.
 */
package com.soldelio.guanelfi

data class LoginRequest(
    val email: String,
    val password: String
)
