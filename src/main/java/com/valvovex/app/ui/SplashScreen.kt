package com.valvovex.app.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.valvovex.app.ui.splash.SaveitSplashScreen

private const val SPLASH_MILLIS = 2_000

/** The animated splash, its bar filling once; onTimeout runs when it is full. */
@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    val progress = remember { Animatable(0f) }
    val latestOnTimeout by rememberUpdatedState(onTimeout)
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(SPLASH_MILLIS, easing = FastOutSlowInEasing))
        latestOnTimeout()
    }
    SaveitSplashScreen(progress = progress.value)
}
