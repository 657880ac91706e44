package com.valvovex.app.ui

import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Reads the rendered page HTML and candidate video URLs from the WebView as a JSON string,
 * or null when the script result can't be decoded.
 */
internal suspend fun CoroutineScope.webViewSnapshot(view: WebView): String? = suspendCancellableCoroutine { continuation ->
    view.evaluateJavascript(
        "(function(){var vs=[];document.querySelectorAll('video').forEach(function(v){vs.push(v.currentSrc,v.src);v.querySelectorAll('source').forEach(function(s){vs.push(s.src);});});var rs=performance.getEntriesByType('resource').map(function(e){return e.name;}).filter(function(u){return /^https?:/i.test(u)&&(/\\.(mp4|m4v|mov|webm)(?:[?#]|$)/i.test(u)||(/video|cdninstagram|fbcdn|pinimg/i.test(u)&&!/\\.(m3u8|mpd|ts)(?:[?#]|$)/i.test(u)));});return JSON.stringify({html:document.documentElement.outerHTML.slice(0,2000000),videoUrls:Array.from(new Set(vs.concat(rs).filter(function(u){return /^https?:/i.test(u);}))).slice(0,16)});})()",
        SnapshotValueCallback(this, continuation),
    )
}
