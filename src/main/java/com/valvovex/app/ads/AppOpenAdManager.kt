/*
 * Shows an app-open ad when the app comes back to the foreground and MainActivity resumes.
 * Building the manager registers it for activity lifecycle callbacks, and setting enabled to true
 * starts a load through fetchAd. onActivityStarted counts started activities and marks a pending
 * foreground only when that count was zero and no ad is showing. onActivityResumed then hands
 * MainActivity to showAdIfAvailable. Showing takes the cached ad out of the field, and a dismissal
 * or a failure to show starts the next load.
 */
package com.valvovex.app.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.valvovex.app.MainActivity

/**
 * App-open ads. Shown when the app comes to the foreground (no other of our
 * activities still started) and MainActivity resumes.
 */
class AppOpenAdManager(private val app: Application) : Application.ActivityLifecycleCallbacks {

    private var appOpenAd: AppOpenAd? = null
    private var loadedAt = 0L
    /**
     * Stops overlapping loads; both load callbacks clear it.
     */
    private var isLoadingAd = false
    /**
     * Set from show until dismissal or a failed show; while it is set, no loads start and no
     * foreground is flagged.
     */
    private var isShowingAd = false

    /** Loading starts as soon as this is turned on. */
    var enabled = false
        set(value) {
            field = value
            if (value) fetchAd()
        }

    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun fetchAd() {
        // A load starts only if the manager is enabled, ads aren't removed, no fresh ad is held,
        // and nothing is loading or showing.
        if (!enabled || Ads.adsRemoved || isAdAvailable() || isLoadingAd || isShowingAd) return
        isLoadingAd = true
        AppOpenAd.load(
            app, Ads.APP_OPEN, AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    isLoadingAd = false
                    // Drops an ad that finishes loading after ads were removed.
                    if (Ads.adsRemoved) return
                    appOpenAd = ad
                    loadedAt = System.currentTimeMillis()
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    isLoadingAd = false
                    appOpenAd = null
                }
            }
        )
    }

    /** Ads expire after 4 hours; don't show a stale one. */
    fun isAdAvailable(): Boolean =
        appOpenAd != null && (System.currentTimeMillis() - loadedAt) < EXPIRE_MS

    fun showAdIfAvailable(activity: Activity) {
        if (!enabled || Ads.adsRemoved || isShowingAd || activity !is MainActivity || activity.isFinishing || activity.isDestroyed) return
        // An ad loaded EXPIRE_MS or more ago is discarded and a fresh load starts instead of a
        // show.
        if (!isAdAvailable()) { appOpenAd = null; fetchAd(); return }
        val ad = appOpenAd ?: return
        // Cleared before show so the same ad can never be shown twice.
        appOpenAd = null
        isShowingAd = true
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() { isShowingAd = false; fetchAd() }
            override fun onAdFailedToShowFullScreenContent(e: AdError) { isShowingAd = false; fetchAd() }
        }
        ad.show(activity)
    }

    // Counted (not booleaned) so hopping between two of our activities never
    // reads as going to the background.
    private var startedActivities = 0
    private var foregroundPending = false

    override fun onActivityStarted(activity: Activity) {
        // Example: with the count at 0, the first start after the app was in the background sets
        // the flag; a second activity starting while the count is 1 does not.
        if (startedActivities == 0 && !isShowingAd) foregroundPending = true
        startedActivities += 1
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is MainActivity && foregroundPending) {
            foregroundPending = false
            showAdIfAvailable(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The floor at zero absorbs stops that have no counted start, such as activities started
        // before registration.
        startedActivities = (startedActivities - 1).coerceAtLeast(0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityDestroyed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * 4 h × 60 × 60 × 1000 = 14,400,000 ms.
     */
    companion object { private const val EXPIRE_MS = 4 * 60 * 60 * 1000L }
}
