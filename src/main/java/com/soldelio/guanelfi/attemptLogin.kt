package com.soldelio.guanelfi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.attemptLogin(email: String, password: String) {
    // The loading state is shown on the main thread before the network call starts.
    withContext(Dispatchers.Main) {
        showLoginLoading()
    }

    try {
        /*
         Il primo livello è asincrono perché fa networking. e non può aggiornare direttamente lo stato UI
         . o fare navigazione
          Questo blocco ti dice: “Scarica i dati in background, poi torna sul main thread per trattarli”.
        */
        val response = RetrofitClient.instance.loginUser(LoginRequest(email, password))
        withContext(Dispatchers.Main) { handleLoginResponse(response) }
    } catch (e: Exception) {
        // An exception thrown inside handleLoginResponse also lands here and is reported as a
        // connection error.
        withContext(Dispatchers.Main) { handleLoginFailure(e) }
    }
}
