/*
 * Turns a login HTTP response into UI state: on success it writes the login to UserPreferences and
 * switches to the menu; otherwise it sets loginErrorMessage from the body, the error JSON, or a
 * status-code fallback.
 */
package com.soldelio.guanelfi

import android.content.Context
import org.json.JSONObject
import retrofit2.Response

/* Qui vengono tradotti risultati neutri da RetrofitClient
 in azioni concrete su stato UI e navigazione.
 */
fun MainActivity.handleLoginResponse(response: Response<LoginResponse>) {
    // Cleared before branching, so every outcome here ends loading.
    isLoading = false
    if (response.isSuccessful) {
        val body = response.body()
        if (body?.success == true) {
            val sharedPref = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
            with(sharedPref.edit()) {
                putBoolean("isUserLoggedIn", true)
                // A missing user_id is stored as 0.
                putInt("user_id", body.user_id ?: 0)
                putString("token", body.token)
                apply()
            }
            isUserLoggedIn = true
            currentScreen = MainActivity.Screen.Menu
        } else {
            loginErrorMessage = body?.message ?: "Error al iniciar sesión."
        }
    } else {
        val errorBody = response.errorBody()?.string()
        val errorMessage = if (errorBody != null) {
            try {
                // A body that is not JSON or lacks "message" throws, giving the status-code
                // message instead.
                JSONObject(errorBody).getString("message")
            } catch (e: Exception) {
                "Error en el servidor (${response.code()})."
            }
        } else {
            "Error desconocido (${response.code()})."
        }
        loginErrorMessage = errorMessage
    }
}
