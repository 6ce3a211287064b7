package com.soldelio.guanelfi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.fetchGameProgress(userId: Int) {
    try {
        /*
         Il primo livello è asincrono perché fa networking. e non può aggiornare direttamente lo stato UI
         . o fare navigazione
          Questo blocco ti dice: “Scarica i dati in background, poi torna sul main thread per trattarli”.
        */

        val response = RetrofitClient.instance.loadProgress(LoadProgressRequest(userId))
        // Handlers touch views and navigation, so they run on the main thread.
        withContext(Dispatchers.Main) { handleLoadProgressResponse(response) }
    } catch (e: Exception) {
        // Any exception, including one thrown by the handler itself, ends in the local-level
        // fallback.
        withContext(Dispatchers.Main) { handleLoadProgressFailure(e) }
    }
}
