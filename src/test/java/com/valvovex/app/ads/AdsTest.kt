package com.valvovex.app.ads

import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The ads, served by the stand-in for an ad network that cannot be reached. */
class AdsTest : AppTest() {
    @After
    fun restoreAds() {
        Ads.adsRemoved = false
    }

    @Test
    fun aBannerThatCannotLoadSaysSo() {
        AppUi.launch()
        AppUi.click("Instagram Saver")
        AppUi.waitForText("Test ad unavailable right now")
        assertTrue("Advertisement" in AppUi.texts())
    }

    @Test
    fun aRewardNeedsALoadedAdUntilAdsAreRemoved() {
        val activity = AppUi.launch().get()
        var rewarded = false
        val rewards = RewardedController(activity).apply { load() }
        AppUi.advance(500)
        rewards.show(activity) { rewarded = true }
        assertFalse(rewards.isReady || rewarded)

        Ads.adsRemoved = true
        rewards.show(activity) { rewarded = true }
        assertTrue(rewarded)
    }

    @Test
    fun noBannerIsShownOnceAdsAreRemoved() {
        Ads.adsRemoved = true
        AppUi.launch()
        AppUi.click("Instagram Saver")
        AppUi.waitForText("Save Instagram posts & reels")
        assertFalse("Advertisement" in AppUi.texts())
    }
}
