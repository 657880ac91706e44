package com.valvovex.app.ui

import android.app.DownloadManager
import androidx.activity.compose.setContent
import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import com.valvovex.app.data.ExtractedMedia
import com.valvovex.app.data.MediaLinkExtractor
import com.valvovex.app.ui.theme.SaveitTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloadProgressTest : AppTest() {
    private val manager get() = AppUi.app.getSystemService(DownloadManager::class.java)!!

    @Test
    fun aDownloadManagerDownloadInProgressIsRead() {
        val media = ExtractedMedia("https://example.com/a.mp4", true, "example.com", "example.com_1.mp4")
        val id = runBlocking { MediaLinkExtractor.startDownload(AppUi.app, media) }
        shadowOf(shadowOf(manager).getRequest(id)).apply {
            status = DownloadManager.STATUS_RUNNING
            bytesSoFar = 250
            totalSize = 1_000
        }
        val snapshot = runBlocking { readDownloadSnapshot(AppUi.app, manager, id, true) }
        assertEquals(DownloadSnapshot(DownloadManager.STATUS_RUNNING, 250, 1_000), snapshot)
    }

    @Test
    fun theSheetOfAnUnknownBackgroundDownloadSaysItIsUnavailable() {
        val activity = AppUi.launch().get()
        var closed = false
        activity.setContent { SaveitTheme(false) { DownloadProgressBottomSheet(-42, "gone.mp4", true, onDone = { closed = true }) } }
        AppUi.waitForText("Download is unavailable.")
        assertTrue("Download failed" in AppUi.texts())
        AppUi.click("Close")
        assertTrue(closed)
    }
}
