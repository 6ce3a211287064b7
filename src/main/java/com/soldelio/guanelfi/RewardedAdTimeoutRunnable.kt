/*
 * Fallback run on a Handler: while MainActivity reports a full-screen ad showing, it rechecks
 * every 5 seconds; otherwise it clears that flag and completes through showRewardedAdDoneOnce with
 * the given flag and callback.
 */
package com.soldelio.guanelfi

import android.os.Handler
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class RewardedAdTimeoutRunnable(
    private val activity: MainActivity,
    private val handler: Handler,
    private val finished: AtomicBoolean,
    private val onDone: () -> Unit
) : Runnable {
    override fun run() {
        if (activity.isShowingFullScreenAd) {
            Log.w("ADS", "Rewarded visible; esperando cierre antes de continuar")
            handler.postDelayed(this, 5_000)
            return
        }

        Log.w("ADS", "Rewarded ad TIMEOUT - procediendo sin anuncio")
        activity.isShowingFullScreenAd = false
        activity.showRewardedAdDoneOnce(finished, onDone)
    }
}
