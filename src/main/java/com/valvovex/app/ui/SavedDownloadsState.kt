/*
 * Holds the UI snapshot: the items, a loading flag and an optional error.
 */
package com.valvovex.app.ui

data class SavedDownloadsState(
    val items: List<SavedDownload> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null,
)
