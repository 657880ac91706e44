package com.valvovex.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.android.controller.ActivityController

/** Starts the app as its host does and drives its Compose UI, in every window it shows, under Robolectric. */
object AppUi {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** MainActivity from its launch (or share) intent, past the splash; [onboarded] skips the intro. */
    fun launch(intent: Intent? = null, onboarded: Boolean = true): ActivityController<MainActivity> {
        if (onboarded) prefs().edit().putBoolean("onboarding_done", true).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        launched += controller
        controller.get().onWindowFocusChanged(true)
        advance(2_500)
        return controller
    }

    /** Robolectric's network has no internet capability until a test gives it one, so network-bound work waits. */
    fun connectNetwork() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The activities this test started; Robolectric leaves them alive after it, so AppTest ends them. */
    val launched = mutableListOf<ActivityController<*>>()

    fun prefs() = app.getSharedPreferences("saveit_prefs", Context.MODE_PRIVATE)

    /**
     * Lets the main thread run for [millis] of its clock, a task at a time (a running animation asks
     * for its next frame from each frame, so "run everything due" would never end), then lays the
     * Compose windows out: with no surface to draw on, nothing else would.
     */
    fun advance(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = SystemClock.uptimeMillis() + millis
        while (true) {
            val next = looper.nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            looper.runOneTask()
        }
        if (SystemClock.uptimeMillis() < end) ShadowSystemClock.advanceBy(Duration.ofMillis(end - SystemClock.uptimeMillis()))
        windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
    }

    /** Runs the main thread until [condition] holds, letting background work finish meanwhile. */
    fun waitUntil(what: String, seconds: Int = 10, realTime: Boolean = false, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1_000L
        while (System.currentTimeMillis() < end) {
            advance(100)
            if (condition()) return
            // With realTime the clock keeps pace with the wall clock, for a library that waits in both.
            Thread.sleep(if (realTime) 100 else 20)
        }
        fail("Timed out waiting for $what; the screen shows ${texts()}")
    }

    fun waitForText(text: String, seconds: Int = 10) = waitUntil("\"$text\"", seconds) { text in texts() }

    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global)
        return (views as List<*>).filterIsInstance<View>().filter { it.isAttachedToWindow }
    }

    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

    /** The Android views of [type] in every window, e.g. a screen's WebView. */
    fun <T : View> views(type: Class<T>): List<T> = windows().flatMap(::descendants).filterIsInstance(type)

    inline fun <reified T : View> view(): T = views(T::class.java).first()

    private fun composeRoots(view: View): List<ViewRootForTest> = descendants(view).filterIsInstance<ViewRootForTest>()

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

    /** The system back gesture. */
    fun back(activity: ComponentActivity) {
        activity.onBackPressedDispatcher.onBackPressed()
        advance(500)
    }

    /** Types [text] into the text field that shows [label] (its placeholder, label or current text). */
    fun type(label: String, text: String) {
        val node = nodes().firstOrNull { label in it.labels() && it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: fail("No text field shows \"$label\"; the screen shows ${texts()}").let { return }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        advance(300)
    }
}
