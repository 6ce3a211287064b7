/*
 * Handles a rewarded ad's full-screen events. On show, it cancels the timeout runnable, marks the
 * ad as showing, pauses the current game view and clears the stored ad. On dismiss or a show
 * failure, it clears the showing flag, cancels the timeout, starts loading the next ad and
 * completes through showRewardedAdDoneOnce with the finished flag and callback.
 */
package com.soldelio.guanelfi

import android.os.Handler
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import java.util.concurrent.atomic.AtomicBoolean

class RewardedAdCallback(
    private val handler: Handler,
    private val timeoutRunnable: RewardedAdTimeoutRunnable,
    private val activity: MainActivity,
    private val finished: AtomicBoolean,
    private val onDone: () -> Unit
) : FullScreenContentCallback() {

    override fun onAdShowedFullScreenContent() {
        Log.d("ADS", "Rewarded mostrado en pantalla completa")
        // Removing the pending timeout keeps it from firing while the ad is on screen.
        handler.removeCallbacks(timeoutRunnable)
        activity.isShowingFullScreenAd = true
        activity.currentGameView?.pauseGame()
        activity.rewardedAd = null
    }

    override fun onAdDismissedFullScreenContent() {
        Log.d("ADS", "Rewarded cerrado por usuario âœ“")
        activity.isShowingFullScreenAd = false
        handler.removeCallbacks(timeoutRunnable)

        activity.loadRewardedAd()
        activity.showRewardedAdDoneOnce(finished, onDone)
    }

    override fun onAdFailedToShowFullScreenContent(error: AdError) {
        Log.e("ADS", "Rewarded fallÃ³ al mostrar: ${error.message}")
        activity.isShowingFullScreenAd = false
        handler.removeCallbacks(timeoutRunnable)

        activity.loadRewardedAd()
        activity.showRewardedAdDoneOnce(finished, onDone)
    }
}
