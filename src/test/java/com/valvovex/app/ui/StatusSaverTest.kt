package com.valvovex.app.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import android.content.Intent
import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import com.valvovex.app.StatusFolder
import com.valvovex.app.data.MediaExtractionTest.Companion.MP4
import com.valvovex.app.data.StatusRepository
import com.valvovex.app.ui.HomeScreenTest.Companion.PNG
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The WhatsApp status saver, with a statuses folder holding one photo and one video. */
class StatusSaverTest : AppTest() {
    private lateinit var folder: StatusFolder

    @Before
    fun statuses() {
        folder = Robolectric.setupContentProvider(StatusFolder::class.java, StatusFolder.AUTHORITY)
        folder.add("photo1.png", "image/png", PNG)
        folder.add("clip1.mp4", "video/mp4", MP4)
    }

    /** Opens the saver from home and picks the statuses folder in the system picker. */
    private fun openWithFolder(): ComponentActivity {
        val activity = AppUi.launch().get()
        AppUi.click("WhatsApp")
        AppUi.click("Folder")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder.tree))
        shadowOf(activity).clearNextStartedActivities()
        AppUi.waitUntil("both statuses") { "photo1.png" in AppUi.texts() && "clip1.mp4" in AppUi.texts() }
        return activity
    }

    @Test
    fun aSavedPhotoGoesToTheGalleryAndTheLibrary() {
        val activity = openWithFolder()
        AppUi.click("Videos")
        AppUi.waitUntil("only the video") { "photo1.png" !in AppUi.texts() && "clip1.mp4" in AppUi.texts() }
        AppUi.click("All")
        AppUi.click("Save photo1.png")
        AppUi.waitForText("Saved 1 status(es) to Gallery and History.")
        val saved = StatusRepository(AppUi.app).saved().single()
        assertTrue(saved.name.endsWith("_photo1.png") && !saved.isVideo)
        assertEquals(PNG.toList(), AppUi.app.contentResolver.openInputStream(android.net.Uri.parse(saved.uri))!!.readBytes().toList())
        AppUi.back(activity)
        AppUi.click("History")
        AppUi.waitForText(saved.name.removeSuffix(".png"))
    }

    @Test
    fun aPhotoOpensInAViewerAndAVideoPlaysHere() {
        val activity = openWithFolder()
        AppUi.click("photo1.png")
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("image/png", viewer.type)
        AppUi.click("clip1.mp4")
        assertNull(shadowOf(activity).nextStartedActivity)
        // The in-app player shows the video's name over it.
        AppUi.waitUntil("the player") { AppUi.texts().count { it == "clip1.mp4" } == 2 }
    }
}
