/*
 * Sends a user's level to the server and only logs failures. Thrown exceptions are logged
 * directly, while responses are checked on Dispatchers.Main.
 */
package com.soldelio.guanelfi

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

class SaveGameProgressCoroutine(
    private val userId: Int,
    private val level: Int
) {
    suspend operator fun invoke(scope: CoroutineScope) {

        try {
            val response = RetrofitClient.instance.saveProgress(
                SaveProgressRequest(userId, level)
            )

            // Procesar en Main
            withContext(Dispatchers.Main) {
               logSaveResponse(response)
            }

        } catch (e: Exception) {
            Log.e("SaveGameProgress", "Error de conexi\u00c3\u00b3n", e)
        }
    }

    private fun logSaveResponse(
        response: Response<SaveProgressResponse>
    ) {
        // Failure means a non-2xx status or a body whose success is not true.
        if (!response.isSuccessful || response.body()?.success != true) {
            // For a non-2xx reply, body() is null, so the fixed fallback text is logged.
            val errMsg = response.body()?.message ?: "Error al guardar progreso"
            Log.e("SaveGameProgress", errMsg)
        }
    }
}
