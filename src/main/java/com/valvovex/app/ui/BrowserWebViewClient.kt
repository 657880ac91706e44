package com.valvovex.app.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import com.valvovex.app.data.LinkInput

class BrowserWebViewClient(
    private val currentUrlState: MutableState<String>,
    private val urlInputState: MutableState<String>,
    private val ctx: Context,
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        if (url != null) {
            currentUrlState.value = url
            urlInputState.value = url
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        // No request lets the WebView load normally.
        val targetUrl = request?.url?.toString() ?: return false
        return when {
            targetUrl.startsWith("intent://", ignoreCase = true) -> {
                val fallback = runCatching { Intent.parseUri(targetUrl, Intent.URI_INTENT_SCHEME) }
                    .getOrNull()
                    ?.takeIf { it.`package` == "com.instagram.android" }
                if (fallback != null) {
                    val fallbackTarget = fallback.getStringExtra("browser_fallback_url")
                        ?: fallback.dataString
                    // If launchInstagram fails, the fallback is tried in the WebView. True is
                    // returned either way, so the intent URL itself never loads.
                    if (launchInstagram(ctx, fallbackTarget)) return true
                    LinkInput.normalizeWebUrl(fallbackTarget.orEmpty())?.let { target ->
                        runCatching { view?.loadUrl(target) }
                    }
                    true
                } else {
                    LinkInput.normalizeWebUrl(targetUrl)?.let { view?.loadUrl(it) }
                    true
                }
            }

            // request is non-null here because the first line returned when it was null.
            request!!.url.scheme.equals("instagram", ignoreCase = true) -> {
                launchInstagram(ctx, currentUrlState.value)
                true
            }

            else -> request.url.scheme !in setOf("http", "https")
        }
    }
}
