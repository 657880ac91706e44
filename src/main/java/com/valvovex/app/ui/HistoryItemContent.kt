/*
 * Draws one history grid cell by taking the entry at the index, which must be a SavedDownload, and
 * showing it as a HistoryMediaCard with the shared image loader.
 */
package com.valvovex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import coil.ImageLoader

private class HistoryItemContent(
    private val items: List<Any?>,
    private val imageLoader: ImageLoader,
    private val context: Context,
    private val selected: MutableState<SavedDownload?>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index] as SavedDownload
        // The open action is keyed on context and item, so recomposition reuses it until one of
        // them changes.
        val onOpen = remember(context, item) { HistoryScreenOpenAction(item, context, selected) }
        HistoryMediaCard(
            download = item,
            imageLoader = imageLoader,
            onClick = onOpen
        )
    }
}
