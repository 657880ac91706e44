package com.valvovex.app.data

import com.valvovex.app.AppTest
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * Finding the media behind a link, against pages served on this machine. Under Robolectric too: the
 * engine's coroutines look for android.os.Build, which only Robolectric can load.
 */
class MediaExtractionTest : AppTest() {
    private val server = MockWebServer()
    private val pages = mutableMapOf<String, MockResponse>()

    @Before
    fun start() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = pages[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun stop() = server.shutdown()

    private fun html(body: String) = MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head>$body</head><body></body></html>")

    private fun extract(path: String, context: MediaRequestContext = MediaRequestContext()) =
        runBlocking { MediaLinkExtractor.extract(server.url(path).toString(), context) }

    private fun failure(path: String) = assertThrows(MediaExtractionException::class.java) { extract(path) }.reason

    @Test
    fun aPageVideoIsFoundAndCheckedWithTheBrowsingHeaders() {
        pages["/post"] = html("""<meta property="og:image" content="/cover.jpg"><meta property="og:video" content="/clip.mp4">""")
        pages["/clip.mp4"] = MockResponse().setHeader("Content-Type", "video/mp4").setBody(Buffer().write(MP4))
        val media = extract("/post", MediaRequestContext("TestAgent/1", cookiesForUrl = { "sid=42" }))
        assertEquals(server.url("/clip.mp4").toString(), media.directMediaUrl)
        assertTrue(media.isVideo)
        assertEquals("video/mp4", media.mimeType)
        assertTrue(media.suggestedFileName, media.suggestedFileName.matches(Regex("""${server.hostName}_\d+\.mp4""")))
        assertEquals(
            mapOf("User-Agent" to "TestAgent/1", "Referer" to server.url("/post").toString(), "Cookie" to "sid=42"),
            media.requestHeaders,
        )
        // The page and the media were both asked for as the browser would.
        assertEquals(listOf("TestAgent/1", "TestAgent/1"), List(2) { server.takeRequest().getHeader("User-Agent") })
    }

    @Test
    fun eachFailureHasItsReason() {
        pages["/empty"] = html("<title>Nothing here</title>")
        pages["/accounts/login/"] = html("<title>Log in</title>")
        pages["/live"] = html("""<meta property="og:video" content="/stream/index.m3u8"><meta property="og:image" content="/cover.jpg">""")
        pages["/fake.mp4"] = MockResponse().setHeader("Content-Type", "text/html").setBody("<html>not a video</html>")
        pages["/only-cover"] = html("""<meta property="og:type" content="video.other"><meta property="og:image" content="/cover.jpg">""")
        assertEquals(MediaFailure.NO_MEDIA, failure("/empty"))
        assertEquals(MediaFailure.HTTP, failure("/missing"))
        assertEquals(MediaFailure.LOGIN_REQUIRED, failure("/accounts/login/"))
        assertEquals(MediaFailure.UNSUPPORTED_STREAM, failure("/live"))
        assertEquals(MediaFailure.INVALID_MEDIA, failure("/fake.mp4"))
        // The page holds a video that cannot be had: its cover image is not offered instead.
        assertEquals(MediaFailure.NO_MEDIA, failure("/only-cover"))
    }

    @Test
    fun unreachableSitesAreNetworkFailures() {
        server.shutdown()
        assertEquals(MediaFailure.NETWORK, failure("/post"))
    }

    @Test
    fun youTubeLinksGoToTheWorkerWithoutARequest() {
        val media = runBlocking { MediaLinkExtractor.extract("https://youtu.be/dQw4w9WgXcQ?si=share") }
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", media.youtubeSourceUrl)
        assertTrue(media.isVideo)
        assertEquals("YouTube", media.platform)
        val channel = assertThrows(MediaExtractionException::class.java) {
            runBlocking { MediaLinkExtractor.extract("https://www.youtube.com/@somechannel") }
        }
        assertEquals(MediaFailure.INVALID_URL, channel.reason)
        assertEquals(0, server.requestCount)
    }

    @Test
    fun pinterestPagesWithoutMediaFallBackToTheWorker() {
        val link = "http://www.pinterest.com:${server.port}/pin/123/"
        pages["/pin/123/"] = html("<title>Pin</title>")
        val media = runBlocking { MediaLinkExtractor.extract(link) }
        assertEquals(link, media.workerSourceUrl)
        assertEquals("Pinterest", media.platform)
    }

    companion object {
        /** The start of an MP4 file: a box size, then "ftyp". */
        val MP4 = byteArrayOf(0, 0, 0, 0x18, 0x66, 0x74, 0x79, 0x70, 0x69, 0x73, 0x6f, 0x6d, 0, 0, 0, 0) + ByteArray(64)
    }
}
