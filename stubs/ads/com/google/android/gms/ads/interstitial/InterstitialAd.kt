// Stand-in for the Mobile Ads SDK's interstitial ad (see MobileAds.kt): not the real SDK.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.postOnMain
import com.google.android.gms.ads.presentFullScreenAd

class InterstitialAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: Activity) = presentFullScreenAd(fullScreenContentCallback)

    companion object {
        // Ignores its arguments and always succeeds, while the real SDK fetches an ad and may call
        // onAdFailedToLoad.
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            postOnMain { callback.onAdLoaded(InterstitialAd()) }
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
