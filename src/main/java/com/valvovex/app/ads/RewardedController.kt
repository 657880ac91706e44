/*
 * Keeps one preloaded rewarded ad. show plays it and calls onReward when the reward is earned, or
 * calls onReward at once if ads are removed.
 */
package com.valvovex.app.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/** Rewarded ad; the reward is granted directly when ads are removed. */
class RewardedController(private val ctx: Context) {
    private var ad: RewardedAd? = null

    fun load() {
        if (Ads.adsRemoved) return
        RewardedAd.load(ctx, Ads.REWARDED, AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(a: RewardedAd) { ad = a }
                override fun onAdFailedToLoad(e: LoadAdError) { ad = null }
            })
    }

    /**
     * Lets callers check for a loaded ad before calling show.
     */
    val isReady: Boolean get() = ad != null

    fun show(activity: Activity, onReward: () -> Unit) {
        if (Ads.adsRemoved) { onReward(); return }
        // With no loaded ad, nothing is shown and onReward isn't called.
        val a = ad ?: return
        a.fullScreenContentCallback = object : FullScreenContentCallback() {
            // The shown ad is spent: dropped and reloaded on dismissal or a failure to show.
            override fun onAdDismissedFullScreenContent() { ad = null; load() }
            override fun onAdFailedToShowFullScreenContent(e: AdError) { ad = null; load() }
        }
        // onReward runs from the SDK's earned-reward listener, so closing the ad early gives no
        // reward.
        a.show(activity) { onReward() }
    }
}
