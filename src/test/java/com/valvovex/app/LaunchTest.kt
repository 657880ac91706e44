package com.valvovex.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun onboardedLaunchEndsOnHome() {
        AppUi.launch()
        AppUi.waitForText("Paste a video or photo link")
        assertTrue(AppUi.texts().toString(), "Supported apps" in AppUi.texts())
    }
}
