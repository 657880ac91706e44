package com.valvovex.app.ui

import android.app.DownloadManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.valvovex.app.data.YouTubeDownloads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lazy-list item body for one download row. Its pause and cancel callbacks are rebuilt only when
 * the scope, the row or the context change.
 */
internal class DownloadsItemContent(
    private val items: List<ActiveDownloadRow>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    /**
     * Shows the download card for the row at [index].
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        var `$dirty` = `$changed`
        sourceInformation(`$composer`, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 6 unset means the caller gave no state for the scope, so ask the composer: 4 means
        // changed, 2 means same.
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(`$this$items`)) 4 else 2
        }
        // Same for index in bits 0x30: 0x20 changed, 0x10 same.
        if ((`$changed` and 0x30) == 0) {
            `$dirty` = `$dirty` or if (`$composer`.changed(index)) 0x20 else 0x10
        }
        // Skipped only when both parameters are known unchanged; then skipToGroupEnd keeps the
        // earlier output.
        if (`$composer`.shouldExecute((`$dirty` and 0x93) != 0x92, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Throws if index is outside items.
            val item = items[index]
            // Must be closed by endReplaceGroup below on every run of the body.
            `$composer`.startReplaceGroup(1121794975)
            sourceInformation(`$composer`, "CN(item)*186@8637L697,198@9371L420,184@8540L1273:DownloadsScreen.kt#1wkhra")
            sourceInformationMarkerStart(`$composer`, 1560210116, "CC(remember):DownloadsScreen.kt#9igjgp")
            // The lambda captures item.status, so a changed row must rebuild it, or pause and
            // resume would follow a stale status.
            val togglePauseChanged = `$composer`.changedInstance(coroutineScope) or
                `$composer`.changed(item) or
                `$composer`.changedInstance(context)
            val rememberedTogglePause = `$composer`.rememberedValue()
            val onTogglePause: () -> Unit
            if (togglePauseChanged || rememberedTogglePause === Composer.Empty) {
                onTogglePause = {
                    coroutineScope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                // Paused rows resume; any other status pauses.
                                if (item.status == DownloadManager.STATUS_PAUSED) {
                                    YouTubeDownloads.resume(context, item.id)
                                } else {
                                    YouTubeDownloads.pause(context, item.id)
                                }
                            }
                        } catch (e: Exception) {
                            // Runs after withContext returns, on the scope's dispatcher rather
                            // than IO.
                            Toast.makeText(
                                context,
                                e.message ?: "Could not update this download",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                }
                `$composer`.updateRememberedValue(onTogglePause)
            } else {
                onTogglePause = rememberedTogglePause as () -> Unit
            }
            sourceInformationMarkerEnd(`$composer`)
            sourceInformationMarkerStart(`$composer`, 1560233327, "CC(remember):DownloadsScreen.kt#9igjgp")
            val cancelChanged = `$composer`.changedInstance(coroutineScope) or
                `$composer`.changed(item) or
                `$composer`.changedInstance(context)
            val rememberedCancel = `$composer`.rememberedValue()
            val onCancel: () -> Unit
            if (cancelChanged || rememberedCancel === Composer.Empty) {
                onCancel = {
                    coroutineScope.launch {
                        withContext(Dispatchers.IO) {
                            // Negative ids belong to YouTube downloads, others to the system DownloadManager
                            if (item.id < 0) {
                                YouTubeDownloads.cancel(context, item.id)
                            } else {
                                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                manager.remove(item.id)
                            }
                        }
                    }
                }
                `$composer`.updateRememberedValue(onCancel)
            } else {
                onCancel = rememberedCancel as () -> Unit
            }
            sourceInformationMarkerEnd(`$composer`)
            ActiveDownloadCard(
                item,
                onTogglePause,
                onCancel,
                `$composer`,
                0,
            )
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
