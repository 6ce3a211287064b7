/*
 * Handles an interstitial's full-screen events for MainActivity. Showing cancels the pending
 * timeout, sets the showing flag and drops the stored ad. Dismissal and show failure clear the
 * flag, cancel the timeout, request a fresh ad and pass the shared finished flag and onDone to
 * showInterstitialAdDoneOnce, which InterstitialTimeoutRunnable also calls.
 */
package com.soldelio.guanelfi

import android.os.Handler
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import java.util.concurrent.atomic.AtomicBoolean

class InterstitialAdCallback(
    private val handler: Handler,
    private val timeoutRunnable: InterstitialTimeoutRunnable,
    private val activity: MainActivity,
    private val finished: AtomicBoolean,
    private val onDone: () -> Unit
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        Log.d("ADS", "Interstitial mostrado")
        handler.removeCallbacks(timeoutRunnable)
        activity.isShowingFullScreenAd = true
        // The stored ad is cleared as soon as it shows, and a replacement is requested only when
        // it closes or fails.
        activity.interstitialAd = null
    }

    override fun onAdDismissedFullScreenContent() {
        Log.d("ADS", "Interstitial cerrado \u00e2\u0153\u201c")
        activity.isShowingFullScreenAd = false
        handler.removeCallbacks(timeoutRunnable)
        activity.loadInterstitialAd()
        activity.showInterstitialAdDoneOnce(finished, onDone)
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Log.e("ADS", "Interstitial fall\u00c3\u00b3 al mostrar: ${error.message}")
        activity.isShowingFullScreenAd = false
        handler.removeCallbacks(timeoutRunnable)
        activity.loadInterstitialAd()
        activity.showInterstitialAdDoneOnce(finished, onDone)
    }
}
