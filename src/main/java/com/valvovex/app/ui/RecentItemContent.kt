/*
 * Renders one recent-save row by casting the indexed item to SavedDownload and giving its card a
 * tap action.
 */
package com.valvovex.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import coil.ImageLoader

class RecentItemContent(private val items: List<*>, private val imageLoader: ImageLoader, private val ctx: Context, private val recentSelection: MutableState<SavedDownload?>) {
  @Composable operator fun LazyItemScope.invoke(index: Int) {
    // Throws ClassCastException if the list holds anything other than SavedDownload.
    val download = items[index] as SavedDownload
    // Keyed on download and context, so the action is rebuilt only when either changes.
    val content = remember(download, ctx) { OpenDownloadAction(download, ctx, recentSelection) }
    RecentSaveCard(download, imageLoader, content)
  }
}
