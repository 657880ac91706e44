package com.valvovex.app.ads

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Thin AdMob plumbing. Ad units are Google's documented test IDs.
 */
object Ads {
    // Google documented test IDs (Android).
    const val APP_OPEN = "ca-app-pub-3940256099942544/9257395921"
    /**
     * Each controller passes only its own format's unit to the matching load call.
     */
    const val INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712"
    const val REWARDED = "ca-app-pub-3940256099942544/5224354917"
    const val BANNER = "ca-app-pub-3940256099942544/9214589741"

    /** When true, no ads are loaded or shown. */
    var adsRemoved by mutableStateOf(false)
}
