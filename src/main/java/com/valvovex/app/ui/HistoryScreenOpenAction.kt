/*
 * Click handler for a history entry: an audio item only becomes the selection, while any other
 * kind goes to openDownload with a callback that can set the selection.
 */
package com.valvovex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState

internal class HistoryScreenOpenAction(
    private val item: SavedDownload,
    private val context: Context,
    private val selected: MutableState<SavedDownload?>
) : () -> Unit {
    override fun invoke() {
        historyScreenOpen(context, selected, item)
    }
}

private fun historyScreenOpen(
    context: Context,
    selected: MutableState<SavedDownload?>,
    item: SavedDownload
) {
    if (item.mediaPreviewKind() != MediaPreviewKind.AUDIO) {
        openDownload(context, { selected.value = it }, item)
    } else {
        selected.value = item
    }
}
