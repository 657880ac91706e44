/*
 * Shows a preloaded interstitial on every everyN-th call to onDownloadFinished, at most once every
 * 60 seconds. load caches one ad, and showing attaches callbacks that drop it and load the next
 * one on dismissal or a failed show.
 */
package com.valvovex.app.ads

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Interstitials only at natural breaks (after a download completes), with a
 * frequency cap.
 */
class InterstitialController(private val ctx: Context, private val everyN: Int = 3) {
    private var ad: InterstitialAd? = null
    private var count = 0
    private var lastShown = 0L

    fun load() {
        if (Ads.adsRemoved) return
        InterstitialAd.load(ctx, Ads.INTERSTITIAL, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(a: InterstitialAd) { ad = a }
                override fun onAdFailedToLoad(e: LoadAdError) { ad = null }
            })
    }

    fun onDownloadFinished(activity: Activity) {
        if (Ads.adsRemoved) return
        // Example with everyN = 3: calls 1 and 2 return here. Call 3 shows only if an ad is loaded
        // and 60,000 ms have passed since lastShown.
        count++
        if (count < everyN) return
        // The count keeps rising while the time cap blocks, so the first call after the cap can
        // show.
        if (System.currentTimeMillis() - lastShown < 60_000) return
        // With no ad loaded, a load starts and the count is kept, so the next call tries again.
        val a = ad ?: return load()
        a.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { ad = null; load() }
            override fun onAdFailedToShowFullScreenContent(e: AdError) { ad = null; load() }
        }
        a.show(activity)
        // The cap and the count restart once show is called, not when the ad is dismissed.
        lastShown = System.currentTimeMillis()
        count = 0
    }
}
