package com.valvovex.app.ui

import android.net.Uri
import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import com.valvovex.app.FinishedDownloads
import com.valvovex.app.data.MediaExtractionTest.Companion.MP4
import com.valvovex.app.data.StatusFile
import com.valvovex.app.data.StatusRepository
import com.valvovex.app.ui.HomeScreenTest.Companion.PNG
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

@Config(shadows = [FinishedDownloads::class])
class LibraryTest : AppTest() {
    @After
    fun forgetDownloads() = FinishedDownloads.files.clear()

    private fun file(name: String, bytes: ByteArray) = File(AppUi.app.filesDir, name).apply { writeBytes(bytes) }

    @Test
    fun savedFilesAreListedFilteredAndSearched() {
        // A finished download that is a photo, one that is not media at all, and a saved video status.
        FinishedDownloads.files[1] = file("Beach photo.png", PNG)
        FinishedDownloads.files[2] = file("notes.txt", "just text, not media".toByteArray())
        val status = runBlocking {
            StatusRepository(AppUi.app).save(StatusFile(Uri.fromFile(file("clip1.mp4", MP4)), "clip1.mp4", "video/mp4", true, 0))
        }
        AppUi.launch()
        AppUi.click("History")
        AppUi.waitForText("Beach photo")
        val video = status.name.removeSuffix(".mp4")
        assertTrue(video in AppUi.texts())
        assertFalse("notes" in AppUi.texts())

        AppUi.click("Videos  1")
        AppUi.waitUntil("only the video") { video in AppUi.texts() && "Beach photo" !in AppUi.texts() }
        AppUi.click("Photos  1")
        AppUi.waitUntil("only the photo") { video !in AppUi.texts() && "Beach photo" in AppUi.texts() }
        AppUi.click("All  2")
        AppUi.type("Search your library", "clip")
        AppUi.waitUntil("the search to narrow it") { video in AppUi.texts() && "Beach photo" !in AppUi.texts() }
    }
}
