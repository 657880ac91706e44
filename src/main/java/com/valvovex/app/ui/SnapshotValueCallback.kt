/*
 * Bridges a WebView script callback to a suspended coroutine, resuming it with the decoded string.
 */
package com.valvovex.app.ui

import android.webkit.ValueCallback
import com.google.gson.Gson
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.resume

internal class SnapshotValueCallback(
    private val scope: CoroutineScope,
    private val continuation: CancellableContinuation<String?>,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        // The script result arrives JSON-encoded; undecodable values resume with null.
        val decoded = runCatching { Gson().fromJson(value, String::class.java) }.getOrNull()
        // Skips resuming once the waiting coroutine has been cancelled or already resumed.
        if (continuation.isActive) continuation.resume(decoded)
    }
}
