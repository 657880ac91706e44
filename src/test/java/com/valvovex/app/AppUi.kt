package com.valvovex.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as its host does and drives its Compose UI, in every window it shows, under Robolectric. */
object AppUi {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** MainActivity from its launch (or share) intent, past the splash; [onboarded] skips the intro. */
    fun launch(intent: Intent? = null, onboarded: Boolean = true): ActivityController<MainActivity> {
        if (onboarded) prefs().edit().putBoolean("onboarding_done", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller.get().onWindowFocusChanged(true)
        advance(2_500)
        return controller
    }

    fun prefs() = app.getSharedPreferences("saveit_prefs", Context.MODE_PRIVATE)

    /**
     * Lets the main thread run for [millis] of its clock, then lays the Compose windows out: with no
     * surface to draw on, nothing else would (compose's own test rule does the same).
     */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main thread until [condition] holds, letting background work finish meanwhile. */
    fun waitUntil(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1_000L
        while (System.currentTimeMillis() < end) {
            advance(100)
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what; the screen shows ${texts()}")
    }

    fun waitForText(text: String, seconds: Int = 10) = waitUntil("\"$text\"", seconds) { text in texts() }

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global)
        return (views as List<*>).filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        return windows().flatMap(::composeRoots).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** Every text and content description on screen, in all windows. */
    fun texts(): List<String> = nodes().flatMap { it.labels() }

    /** Clicks the clickable element that shows [label] (its text or content description). */
    fun click(label: String) {
        val node = nodes().lastOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.OnClick) != null }
            ?: fail("Nothing clickable shows \"$label\"; the screen shows ${texts()}").let { return }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        advance(300)
    }

    /** Types [text] into the text field that shows [label] (its placeholder, label or current text). */
    fun type(label: String, text: String) {
        val node = nodes().firstOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: fail("No text field shows \"$label\"; the screen shows ${texts()}").let { return }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        advance(300)
    }
}
