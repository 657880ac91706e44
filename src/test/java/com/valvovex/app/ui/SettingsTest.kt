package com.valvovex.app.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.valvovex.app.AppTest
import com.valvovex.app.AppUi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest : AppTest() {
    /** How light the home screen's background is, drawn as the screen draws it. */
    private fun backgroundLightness(activity: Activity): Float {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return Color.luminance(bitmap.getPixel(4, view.height * 2 / 3))
    }

    @Test
    fun darkModeIsSavedAndTheAppFollowsIt() {
        val activity = AppUi.launch().get()
        assertTrue(backgroundLightness(activity) > 0.8f)
        AppUi.click("Settings")
        AppUi.click("Dark mode")
        assertTrue(AppUi.prefs().getBoolean("night_mode", false))
        AppUi.click("Back")
        assertTrue(backgroundLightness(activity) < 0.2f)
    }

    @Test
    fun clearingTheCacheEmptiesItAndShowsTheNewSize() {
        File(AppUi.app.cacheDir, "thumbnails").mkdirs()
        File(AppUi.app.cacheDir, "thumbnails/a.bin").writeBytes(ByteArray(1_500_000))
        File(AppUi.app.cacheDir, "b.bin").writeBytes(ByteArray(500_000))
        AppUi.launch()
        AppUi.click("Settings")
        AppUi.click("Open settings full screen")
        AppUi.waitForText("2.0 MB")
        AppUi.click("Clear cache")
        AppUi.waitForText("0 KB")
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast())
        assertFalse(AppUi.app.cacheDir.listFiles().orEmpty().any())
    }
}
