package com.valvovex.app

import android.app.Application
import androidx.work.Configuration
import com.google.android.gms.ads.MobileAds
import com.valvovex.app.ads.AppOpenAdManager
import com.valvovex.app.ads.InterstitialController
import com.valvovex.app.billing.ProBilling
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveItApp : Application(), Configuration.Provider {

    /**
     * WorkManager's on-demand initialization reads this. Workers run on a pool of two threads.
     */
    override val workManagerConfiguration: Configuration by lazy {
        Configuration.Builder()
            .setExecutor(Executors.newFixedThreadPool(2))
            .build()
    }

    lateinit var proBilling: ProBilling

    lateinit var appOpenAds: AppOpenAdManager

    /** Shared by every download, so its frequency cap counts them all. */
    val interstitials by lazy { InterstitialController(this) }

    override fun onCreate() {
        super.onCreate()

        proBilling = ProBilling(this)

        // Initialize the Mobile Ads SDK off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(this@SaveItApp) {}
        }

        // App Open ads stay disabled.
        appOpenAds = AppOpenAdManager(this).apply { enabled = false }
    }
}
