package com.valvovex.app

import android.content.Intent
import android.net.Uri
import androidx.media3.ui.PlayerView
import com.valvovex.app.data.MediaExtractionTest.Companion.MP4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class PlayerActivityTest : AppTest() {
    @Test
    fun withoutAVideoPathItSaysSoAndCloses() {
        val activity = Robolectric.buildActivity(PlayerActivity::class.java).also { AppUi.launched += it }.setup().get()
        assertEquals("Video file not found", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aVideoFileIsPlayedUntilTheScreenStops() {
        val video = File(AppUi.app.filesDir, "clip.mp4").apply { writeBytes(MP4) }
        val intent = Intent(AppUi.app, PlayerActivity::class.java).putExtra("VIDEO_PATH", video.path)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).also { AppUi.launched += it }.setup()
        val view = controller.get().findViewById<PlayerView>(R.id.playerView)!!
        assertEquals(Uri.parse(video.path), view.player!!.currentMediaItem!!.localConfiguration!!.uri)
        controller.pause().stop()
        assertNull(view.player)
    }
}
