// Stand-in for the Mobile Ads SDK's rewarded ad (see MobileAds.kt): not the real SDK.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.postOnMain
import com.google.android.gms.ads.presentFullScreenAd

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Always grants a fixed RewardItem("reward", 1), while the real SDK takes the reward from the
     * ad unit's settings.
     */
    fun show(activity: Activity, onUserEarnedReward: (RewardItem) -> Unit) =
        presentFullScreenAd(fullScreenContentCallback) { onUserEarnedReward(RewardItem("reward", 1)) }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) {
            postOnMain { callback.onAdLoaded(RewardedAd()) }
        }
    }
}

class RewardItem(val type: String, val amount: Int)

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
