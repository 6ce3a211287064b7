package com.soldelio.guanelfi

import android.widget.Toast
import retrofit2.Response

/* Qui vengono tradotti risultati neutri da RetrofitClient
 in azioni concrete su stato UI e navigazione.
*/

fun MainActivity.handleLoadProgressResponse(httpResponse: Response<LoadProgressResponse>) {
    // Success needs both an HTTP 2xx and success == true in the body; a 2xx with success false or
    // an empty body takes the error branch.
    if (httpResponse.isSuccessful && httpResponse.body()?.success == true) {
        // Assicurare che level non sia mai nullo
        val levelToLoad = httpResponse.body()?.level ?: 1
        goToLevel(levelToLoad, "load_progress_to_level_$levelToLoad", saveRemote = false)
        isProcessingTransition = false
    } else {
        val errorMessage = httpResponse.body()?.message ?: "Error al cargar progreso."
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
        // Only the failure path unlocks the menu, because on success the level screen replaces it.
        menuView?.unlockInput()
        isProcessingTransition = false
    }
}
