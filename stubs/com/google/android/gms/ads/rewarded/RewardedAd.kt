// Stand-in for play-services-ads' rewarded ad (see ../MobileAds.kt): loads always fail, so no
// instance is ever handed out and no reward is earned through an ad.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

abstract class RewardedAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity, listener: OnUserEarnedRewardListener)

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            callback.failUnreachable()
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

/**
 * This stub passes a bare Int amount, whereas the SDK's listener receives a RewardItem holding
 * amount and type.
 */
fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(amount: Int)
}
