// Stand-in for the Google Mobile Ads SDK (not the real SDK; see README): it serves no ads. Loads
// hand back an ad object, and showing one reports shown, then dismissed, on the main looper.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        // Only posts the callback; the real SDK sets up ad loading first.
        postOnMain(onInitializationComplete)
    }
}

internal fun postOnMain(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post(action)
}

/** What a real full-screen ad reports: shown, the reward where there is one, then dismissed. */
internal fun presentFullScreenAd(callback: FullScreenContentCallback?, onReward: () -> Unit = {}) {
    postOnMain { callback?.onAdShowedFullScreenContent() }
    postOnMain {
        onReward()
        callback?.onAdDismissedFullScreenContent()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

abstract class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
