// Stand-in for play-services-ads' interstitial ad (see ../MobileAds.kt): loads always fail, so no
// instance is ever handed out.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback

abstract class InterstitialAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?

    abstract fun show(activity: Activity)

    companion object {
        // All arguments go unused in this stub, unlike the SDK, which requests an ad for the given
        // unit.
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            callback.failUnreachable()
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
