package com.valvovex.app.ui

import android.webkit.WebView
import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import com.valvovex.app.data.YouTubeDownloads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The screens the home screen leads to, each reached as a user reaches it. */
class ScreensTest : AppTest() {
    @Test
    fun downloadsScreenRefusesLinklessTextAndPausesAWorkerDownload() {
        // Without a network the background download stays queued, so its row stays.
        val id = YouTubeDownloads.enqueue(AppUi.app, "https://youtu.be/dQw4w9WgXcQ", "YouTube_1.mp4")
        AppUi.launch()
        AppUi.click("My Downloads")
        AppUi.type("Paste media link from Reel/Post/Story/TV", "no link here")
        AppUi.click("Download")
        AppUi.waitForText("Paste a valid video or media link first.")

        AppUi.waitForText("YouTube_1.mp4")
        AppUi.click("Pause download")
        assertEquals("Download paused", ShadowToast.getTextOfLatestToast())
        AppUi.waitForText("Paused · tap Resume to continue")
        AppUi.click("Resume download")
        AppUi.waitForText("Pause download")
        AppUi.click("Stop download")
        AppUi.waitForText("No files downloading now")
        assertEquals("Download cancelled.", YouTubeDownloads.state(AppUi.app, id).error)
    }

    @Test
    fun instagramSaverRefusesOtherLinksAndStartsInstagramOnesAfterConfirming() {
        AppUi.launch()
        AppUi.click("Instagram Saver")
        AppUi.type("Paste an Instagram link", "https://example.com/video.mp4")
        AppUi.click("Find media")
        AppUi.waitForText("Paste a valid Instagram post or reel link.")

        AppUi.type("https://example.com/video.mp4", "https://www.instagram.com/reel/Cxyz/?igsh=abc")
        AppUi.click("Find media")
        AppUi.waitForText("Save this video?")
        AppUi.click("Download")
        AppUi.waitForText("Downloading")
        assertTrue(AppUi.texts().any { it.matches(Regex("""Instagram_\d+\.mp4""")) })
    }

    @Test
    fun storySaverOpensInstagramInTheBrowser() {
        AppUi.launch()
        AppUi.click("Instagram")
        AppUi.click("Open story link in Browser")
        AppUi.waitForText("Browse and save media")
        assertEquals("https://www.instagram.com/", shadowOf(AppUi.view<WebView>()).lastLoadedUrl)
    }

    @Test
    fun browserRefusesAnAddressThatIsNotAWebAddress() {
        AppUi.launch()
        AppUi.click("Browser")
        AppUi.waitForText("Browse and save media")
        AppUi.type("https://www.google.com", "not a web address")
        AppUi.click("Open")
        AppUi.waitForText("Enter a valid website URL.")
    }

    @Test
    fun privacyOpensADocumentAndBackReturnsToTheList() {
        AppUi.launch()
        AppUi.click("Privacy & terms")
        AppUi.click("Terms of Use")
        AppUi.waitForText("Using SaveIt")
        AppUi.click("Back")
        AppUi.waitUntil("the list") { "Using SaveIt" !in AppUi.texts() && "Terms of Use" in AppUi.texts() }
    }

    @Test
    fun paywallRefusesCheckoutUntilPurchasesAreConfigured() {
        AppUi.launch()
        AppUi.click("PRO")
        AppUi.waitForText("Purchases are not configured yet.")
        assertFalse(AppUi.texts().any { it.startsWith("Get ") })
        // With no Play Store, billing cannot read purchases or plans, and says so.
        AppUi.waitUntil("billing's answer", seconds = 30, realTime = true) { "Subscriptions" in AppUi.texts() }
        assertTrue(AppUi.texts().any { it.endsWith("Please retry.") || it.endsWith("and retry.") })
        AppUi.click("OK")
        assertTrue("Plan unavailable" in AppUi.texts())
    }
}
