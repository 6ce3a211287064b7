/*
 * Ends loading and sets loginErrorMessage from the exception's localized message.
 */
package com.soldelio.guanelfi

fun MainActivity.handleLoginFailure(e: Exception) {
    isLoading = false
    loginErrorMessage = "Error de conexión: ${e.localizedMessage}"
}
