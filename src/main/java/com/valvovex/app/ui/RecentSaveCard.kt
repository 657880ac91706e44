package com.valvovex.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.ImageLoader

/** A recent save on the home screen: the library's thumbnail card, at a fixed width for the row. */
@Composable
internal fun RecentSaveCard(download: SavedDownload, imageLoader: ImageLoader, onClick: () -> Unit) {
    Box(Modifier.width(148.dp)) {
        HistoryMediaCard(download, imageLoader, onClick)
    }
}
