package com.valvovex.app.data

import android.app.DownloadManager
import android.provider.MediaStore
import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import com.valvovex.app.DownloadsMediaStore
import com.valvovex.app.ui.readDownload
import com.valvovex.app.data.MediaExtractionTest.Companion.MP4
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

/** YouTubeDownloads.enqueue through the real WorkManager that SaveItApp configures. */
class BackgroundDownloadTest : AppTest() {
    private val server = MockWebServer()

    @Before
    fun start() {
        Robolectric.setupContentProvider(DownloadsMediaStore::class.java, MediaStore.AUTHORITY)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/pin/1/" -> MockResponse().setBody("""<html><head><meta property="og:video" content="/v/1.mp4"></head></html>""")
                "/pin/2/" -> MockResponse().setBody("<html><head><title>No media</title></head></html>")
                "/pin/4/" -> MockResponse().setResponseCode(302).setHeader("Location", "/login/?next=/pin/4/")
                "/login/?next=/pin/4/" -> MockResponse().setBody("<html><head><title>Log in</title></head></html>")
                "/v/1.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(MP4))
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    private fun finalState(id: Long): YouTubeDownloadState {
        var state = YouTubeDownloadState()
        AppUi.waitUntil("download $id to end") {
            // WorkManager asks for the network when it tracks the work's constraint: answer it.
            AppUi.connectNetwork()
            state = YouTubeDownloads.state(AppUi.app, id)
            state.status == DownloadManager.STATUS_SUCCESSFUL || state.error != null
        }
        return state
    }

    @Test
    fun aPinterestVideoIsSavedAndListed() {
        val id = YouTubeDownloads.enqueue(AppUi.app, "http://www.pinterest.com:${server.port}/pin/1/", "Pinterest_1.mp4")
        val state = finalState(id)
        assertNull(state.error)
        assertEquals(MP4.size.toLong(), state.total)
        val saved = YouTubeDownloads.saved(AppUi.app).single()
        assertEquals(state.uri.toString(), saved.uri)
        assertEquals("Pinterest_1.mp4", saved.name)
        assertEquals(MP4.toList(), AppUi.app.contentResolver.openInputStream(state.uri!!)!!.use { it.readBytes() }.toList())
        // The progress sheet reads the same finished download.
        val sheet = AppUi.app.readDownload(AppUi.app.getSystemService(DownloadManager::class.java)!!, id, true)
        assertEquals(DownloadManager.STATUS_SUCCESSFUL to state.uri, sheet.status to sheet.videoUri)
    }

    @Test
    fun aPausedDownloadWaitsThenFinishes() {
        val id = YouTubeDownloads.enqueue(AppUi.app, "http://www.pinterest.com:${server.port}/pin/1/", "Pinterest_3.mp4")
        YouTubeDownloads.pause(AppUi.app, id)
        AppUi.waitUntil("the worker to wait") {
            AppUi.connectNetwork()
            YouTubeDownloads.state(AppUi.app, id).stage == "Paused"
        }
        Thread.sleep(300)
        assertEquals("Paused", YouTubeDownloads.state(AppUi.app, id).stage)
        YouTubeDownloads.resume(AppUi.app, id)
        assertNull(finalState(id).error)
    }

    @Test
    fun aPageWithoutMediaEndsWithItsError() {
        val id = YouTubeDownloads.enqueue(AppUi.app, "http://www.pinterest.com:${server.port}/pin/2/", "Pinterest_2.mp4")
        assertEquals("No downloadable media found on this page.", finalState(id).error)
    }

    @Test
    fun aPageRedirectedToSignInEndsWithTheSignInMessage() {
        val id = YouTubeDownloads.enqueue(AppUi.app, "http://www.pinterest.com:${server.port}/pin/4/", "Pinterest_4.mp4")
        assertEquals("This page needs you to sign in. Open it in Browser, sign in, then try again.", finalState(id).error)
    }
}
