/*
 * Marks login as in progress and clears any earlier error message.
 */
package com.soldelio.guanelfi

fun MainActivity.showLoginLoading() {
    isLoading = true
    loginErrorMessage = null
}
