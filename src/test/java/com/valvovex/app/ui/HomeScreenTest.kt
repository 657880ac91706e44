package com.valvovex.app.ui

import android.app.DownloadManager
import android.webkit.WebView
import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeScreenTest : AppTest() {
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun stop() = server.shutdown()

    private fun downloads() = AppUi.app.getSystemService(DownloadManager::class.java)!!

    @Test
    fun aLinkWithMediaIsConfirmedThenDownloadedWithProgress() {
        server.enqueue(MockResponse().setBody("""<html><head><meta property="og:image" content="/photo.png"></head></html>"""))
        // Checked once by the link's lookup.
        server.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(PNG)))
        AppUi.launch()
        AppUi.type("Paste a video or photo link", "Nice one: ${server.url("/p/1")}")
        AppUi.click("Download")
        AppUi.waitForText("Save this photo?")
        AppUi.click("Download")
        AppUi.waitForText("Downloading")
        val source = downloads().query(DownloadManager.Query())!!.use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) }
        assertEquals(server.url("/photo.png").toString(), source)
        assertTrue(AppUi.texts().any { it.matches(Regex("""\S+_\d+\.png""")) })
    }

    @Test
    fun textWithoutALinkShowsAnErrorAndStartsNothing() {
        AppUi.launch()
        AppUi.type("Paste a video or photo link", "just some words")
        AppUi.click("Download")
        AppUi.waitForText("No link found. Paste a video or photo link.")
        assertEquals(0, shadowOf(downloads()).requestCount)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun aLinkWithoutMediaCanBeTriedInTheBrowser() {
        server.enqueue(MockResponse().setBody("<html><head><title>Nothing</title></head></html>"))
        val link = server.url("/plain").toString()
        AppUi.launch()
        AppUi.type("Paste a video or photo link", link)
        AppUi.click("Download")
        AppUi.waitForText("No downloadable media found on this page.")
        AppUi.click("Try in Browser")
        AppUi.waitForText("Browse and save media")
        assertEquals(link, shadowOf(AppUi.view<WebView>()).lastLoadedUrl)
    }

    @Test
    fun supportedAppTilesOpenTheirScreens() {
        AppUi.launch()
        AppUi.click("WhatsApp")
        AppUi.waitForText("WhatsApp Status")
    }

    @Test
    fun theMenuOpensTheHowToPagesAndSkipReturnsHome() {
        AppUi.launch()
        AppUi.click("Settings")
        AppUi.click("How to use SaveIt")
        AppUi.waitForText("Copy from any app")
        AppUi.click("Skip")
        AppUi.waitForText("Paste a video or photo link")
        assertTrue("Skip" !in AppUi.texts())
    }

    companion object {
        val PNG = byteArrayOf(0x89.toByte(), 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a) + ByteArray(40)
    }
}
