/*
 * Timeout fallback for an interstitial: if no ad is on screen, it clears the showing flag and
 * calls showInterstitialAdDoneOnce with the shared finished flag and onDone.
 */
package com.soldelio.guanelfi

import android.os.Handler
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class InterstitialTimeoutRunnable(
    private val activity: MainActivity,
    private val handler: Handler,
    private val finished: AtomicBoolean,
    private val onDone: () -> Unit
) : Runnable {

    override fun run() {
        if (activity.isShowingFullScreenAd) {
            Log.w("ADS", "Interstitial visible; esperando cierre antes de continuar")
            // Reposting this same instance lets the callback's removeCallbacks cancel the retry as
            // well.
            handler.postDelayed(this, 5000L)
            return
        }

        Log.w("ADS", "Interstitial TIMEOUT - procediendo sin anuncio")
        activity.isShowingFullScreenAd = false
        activity.showInterstitialAdDoneOnce(finished, onDone)
    }
}
