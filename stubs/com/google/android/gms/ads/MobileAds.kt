// Stand-in for Google's play-services-ads (the Mobile Ads SDK), which no registry here serves.
// It has only the members SaveIt calls and behaves as an ad network that cannot be reached:
// every ad load ends in onAdFailedToLoad, so no ad is ever shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    /**
     * Unlike the SDK, whose status lists its ad adapters, this stub always reports an empty
     * adapter map; the callback comes on the next main-thread turn.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        onMainThread { listener.onInitializationComplete(InitializationStatus(emptyMap())) }
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

/** Readiness of each ad adapter by name; the stand-in has none. */
class InitializationStatus(val adapterStatusMap: Map<String, Any>)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String, val domain: String)

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    companion object {
        /** What the SDK reports when its ad server cannot be reached (its network error code, 2). */
        internal fun unreachable() = LoadAdError(2, "Network error: the ad server cannot be reached.", "com.google.android.gms.ads")
    }
}

abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}

    /** Every load of the stand-in fails, on the main thread as the SDK's callbacks arrive. */
    internal fun failUnreachable() = onMainThread { onAdFailedToLoad(LoadAdError.unreachable()) }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val MEDIUM_RECTANGLE = AdSize(300, 250)

        /** The SDK's anchored banner: the given width, about a sixth of it high, 50 to 90 dp. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width / 6).coerceIn(50, 90))
    }
}

/** A banner view: it stays empty because its load always fails. */
class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var adUnitId: String = ""
    var adListener: AdListener = object : AdListener() {}
    var adSize: AdSize? = null
        private set
    private var destroyed = false

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        onMainThread { if (!destroyed) adListener.onAdFailedToLoad(LoadAdError.unreachable()) }
    }

    /**
     * Empty in this stub, whereas the SDK's pause and resume stop and restart the banner's work,
     * such as its refresh.
     */
    fun pause() {}

    fun resume() {}

    fun destroy() {
        destroyed = true
    }
}

internal fun onMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
