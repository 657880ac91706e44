package com.valvovex.app

import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.work.impl.WorkManagerImpl
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A test of the app under Robolectric. Each test gets a new Application, but WorkManager keeps its
 * instance in static fields that Robolectric does not reset: it is dropped after each test, so the
 * next test's WorkManager starts from that test's SaveItApp as a new process would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Compose's main-thread dispatcher is static, and it posts to the main looper only while no post of
     * its own is pending. Robolectric empties the looper after each test, so a post left pending there
     * would block it for good: it is told that none is pending, as after a process start.
     */
    @Before
    fun unblockComposeDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
    }

    @After
    fun forgetProcessState() {
        AppUi.launched.forEach { it.pause().stop().destroy() }
        AppUi.launched.clear()
        MainActivity.sharedUrlState = null
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
