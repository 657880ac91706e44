package com.valvovex.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Starts SaveIt as its host does, here Robolectric: the real SaveItApp and MainActivity from the
 * manifest, as a returning user (or on a first run with -DfirstRun=true), optionally with the text of
 * a share (-Dshare="text with a link"). Once the splash is over it prints the texts on the screen and
 * writes a screenshot to target/saveit-screen.png. Left out of the test run; the README tells how to
 * start it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp : AppTest() {
    @Test
    fun run() {
        val share = System.getProperty("share")?.let {
            Intent(AppUi.app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        val activity = AppUi.launch(share, onboarded = System.getProperty("firstRun") != "true").get()
        AppUi.advance(2_000)
        println("SaveIt shows: " + AppUi.texts().filter(String::isNotBlank).joinToString(" | "))
        val view = activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        val file = File("target/saveit-screen.png")
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
