/*
 * Shows a full-screen intro page from bundled assets in a WebView and turns taps in it into app
 * callbacks. While shown, it sets the status bar icons to light and restores the earlier setting
 * on dispose. The WebView is built once and its client reads the newest callbacks through
 * remembered state. handleAppRoute decides for each navigation whether it calls a callback, stays
 * in the WebView or is stopped. The WebView is destroyed when it leaves composition.
 */
package com.valvovex.app.ui.intro

import android.app.Activity
import android.graphics.Color
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat

/**
 * Full-screen HTML intro document, loaded locally from app assets into a
 * WebView.
 */
@Composable
fun SaveItIntroScreen(
    onDone: () -> Unit,
    onExplorePro: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val view = LocalView.current
    // The WebView client is created once inside remember, so it reads these wrappers to always
    // call the newest callbacks passed in on recomposition.
    val latestOnDone by rememberUpdatedState(onDone)
    val latestOnExplorePro by rememberUpdatedState(onExplorePro)

    // Saves the current status bar appearance before forcing light icons. If the view's context is
    // not an Activity, the window is null and nothing is changed or restored.
    DisposableEffect(view) {
        val window = (view.context as? Activity)?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, view) }
        val previousLightStatusBars = insetsController?.isAppearanceLightStatusBars
        insetsController?.isAppearanceLightStatusBars = false

        onDispose {
            // Restores only when a previous value was read, so a screen that never changed the bar
            // leaves it alone on dispose.
            if (previousLightStatusBars != null && insetsController != null) {
                insetsController.isAppearanceLightStatusBars = previousLightStatusBars
            }
        }
    }

    // Because loadUrl runs inside remember, recomposition reuses the same page instead of loading
    // it again.
    val webView = remember {
        WebView(context).apply {
            setBackgroundColor(Color.rgb(18, 3, 31))
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = false
            settings.allowFileAccess = true
            settings.allowContentAccess = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // Call the page's reveal function once, shortly after load.
                    view.postDelayed({
                        // The typeof guard makes this a no-op when the page defines no function f,
                        // so no script error is raised.
                        view.evaluateJavascript("if (typeof f === 'function') f()", null)
                    }, 150L)
                }

                // Both overloads defer to handleAppRoute; returning true cancels the WebView's own
                // navigation.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean = handleAppRoute(
                    url = request.url.toString(),
                    onDone = latestOnDone,
                    onExplorePro = latestOnExplorePro
                )

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                    handleAppRoute(
                        url = url,
                        onDone = latestOnDone,
                        onExplorePro = latestOnExplorePro
                    )
            }
            loadUrl(INTRO_URL)
        }
    }

    Box(modifier = modifier.fillMaxSize()) {
        // The factory hands back the remembered instance, so AndroidView never builds a second
        // WebView.
        AndroidView(
            factory = { webView },
            modifier = Modifier.fillMaxSize()
        )

        // Transparent tap target over the Skip label that the document
        // renders itself.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 32.dp, end = 8.dp)
                .size(width = 100.dp, height = 64.dp)
                .clickable { latestOnDone() }
        )
    }

    // Stops loading and frees the WebView's native resources once it leaves composition; it must
    // not be used after this.
    DisposableEffect(webView) {
        onDispose {
            webView.stopLoading()
            webView.destroy()
        }
    }
}

/**
 * Returns false only for URLs the WebView may load itself. Returns true when a route was handled
 * or when the URL is blocked.
 */
private fun handleAppRoute(
    url: String,
    onDone: () -> Unit,
    onExplorePro: () -> Unit
): Boolean {
    when (url) {
        "saveit://free" -> {
            onDone()
            return true
        }

        "saveit://pro" -> {
            onExplorePro()
            return true
        }
    }

    // Keep the local intro pages and the font CSS in the WebView; every other
    // link is blocked.
    return !url.startsWith(ASSET_PREFIX) &&
        !url.startsWith("https://fonts.googleapis.com/") &&
        !url.startsWith("https://fonts.gstatic.com/")
}

/**
 * Starts with ASSET_PREFIX, so links between the intro pages pass the same allow check.
 */
private const val INTRO_URL =
    "file:///android_asset/saveit_intro/intro-1.html"

private const val ASSET_PREFIX = "file:///android_asset/saveit_intro/"
