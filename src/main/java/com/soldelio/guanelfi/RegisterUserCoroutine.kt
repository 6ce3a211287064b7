/*
 * Registers a user through the Retrofit API and reports the outcome through MainActivity's state.
 * The busy flag is set and the old error cleared on the main thread before the request. Both the
 * response and any thrown exception are then handled back on Dispatchers.Main, where the busy flag
 * is reset.
 */
package com.soldelio.guanelfi

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.Response

class RegisterUserCoroutine(
    private val username: String,
    private val email: String,
    private val password: String,
    private val activity: MainActivity
) {
    suspend operator fun invoke(scope: CoroutineScope) {

        // Actualiza estado en UI
        withContext(Dispatchers.Main) {
            activity.isRegistering = true
            activity.registerErrorMessage = null
        }

        try {
            // Thrown exceptions such as connection failures go to handleRegisterError; HTTP error
            // codes do not throw and arrive as an unsuccessful Response.
            val response = RetrofitClient.instance.registerUser(
                RegisterRequest(username, email, password)
            )

            // Procesa respuesta en UI
            withContext(Dispatchers.Main) {
                handleRegisterResponse(response)
            }

        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                handleRegisterError(e)
            }
        }
    }

    private fun handleRegisterResponse(
        response: Response<RegisterResponse>
    ) {
        // Reset first so that every branch below leaves the form idle.
        activity.isRegistering = false

        if (response.isSuccessful) {

            val body = response.body()

            // A 2xx reply counts as a failure if its body is null or success is not true.
            if (body?.success == true) {

                Toast.makeText(activity, "\u00c2\u00a1Registro exitoso! Inicia sesi\u00c3\u00b3n.", Toast.LENGTH_LONG).show()

                // Cambiar pantalla
                activity.currentScreen = MainActivity.Screen.Login

            } else {

                activity.registerErrorMessage = body?.message ?: "Error al registrarse."
            }

        } else {

            // The error body can only be read once, so this text is reused for both the message
            // and the log.
            val errorStr = response.errorBody()?.string()

            val errorMsg = if (errorStr != null) {
                try {
                    // For example, a body of {"message":"taken"} shows taken, while non-JSON text
                    // or a missing key shows the status-code message, such as 409.
                    JSONObject(errorStr).getString("message")
                } catch (e: Exception) {
                    "Error al registrarse (${response.code()})."
                }
            } else {
                "Error desconocido (${response.code()})."
            }

            activity.registerErrorMessage = errorMsg

            Log.e("RegisterUser", "Error del servidor: $errorStr")
        }
    }

    private fun handleRegisterError(e: Exception) {
        activity.isRegistering = false
        // A null localizedMessage appears as the text null.
        activity.registerErrorMessage = "Error de conexi\u00c3\u00b3n: ${e.localizedMessage}"
    }
}
