package com.valvovex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : AppTest() {
    @Test
    fun anOnboardedLaunchEndsOnHome() {
        AppUi.launch()
        AppUi.waitForText("Paste a video or photo link")
        assertTrue("Supported apps" in AppUi.texts())
    }

    @Test
    fun theFirstRunShowsTheIntroWhoseFreeLinkGoesHome() {
        AppUi.launch(onboarded = false)
        val intro = AppUi.view<WebView>()
        assertEquals("file:///android_asset/saveit_intro/intro-1.html", shadowOf(intro).lastLoadedUrl)
        val page = AppUi.app.assets.open("saveit_intro/intro-1.html").bufferedReader().readText()
        assertTrue(page.contains("saveit://free") && page.contains("saveit://pro") && page.contains("Skip"))
        assertFalse(AppUi.prefs().getBoolean("onboarding_done", false))

        assertTrue(shadowOf(intro).webViewClient.shouldOverrideUrlLoading(intro, request("saveit://free")))
        AppUi.waitForText("Paste a video or photo link")
        assertTrue(AppUi.prefs().getBoolean("onboarding_done", false))
    }

    @Test
    fun theIntroProLinkOpensThePaywall() {
        val intro = AppUi.launch(onboarded = false).let { AppUi.view<WebView>() }
        shadowOf(intro).webViewClient.shouldOverrideUrlLoading(intro, request("saveit://pro"))
        AppUi.waitForText("Choose your plan")
    }

    @Test
    fun aSharedLinkEndsInTheHomeLinkBox() {
        val share = Intent(AppUi.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Look at this https://www.instagram.com/reel/Cxyz/ !")
        AppUi.launch(share)
        AppUi.waitForText("https://www.instagram.com/reel/Cxyz/")
    }

    @Test
    fun aCopiedLinkIsOfferedOncePerClip() {
        val clipboard = AppUi.app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://example.com/clip.mp4"))
        val activity = AppUi.launch().get()
        AppUi.waitForText("https://example.com/clip.mp4")
        AppUi.click("Clear link")
        activity.onWindowFocusChanged(true)
        AppUi.advance(500)
        assertFalse(AppUi.texts().contains("https://example.com/clip.mp4"))
        // A new clip is offered again.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see https://example.com/other.jpg"))
        activity.onWindowFocusChanged(true)
        AppUi.waitForText("https://example.com/other.jpg")
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

