/*
 * Holds one saved media item's id, name, location, type, size and save time.
 */
package com.valvovex.app.ui

import android.net.Uri
import java.util.Locale

data class SavedDownload(
    val id: Long,
    val name: String,
    val uri: Uri,
    val isVideo: Boolean,
    val bytes: Long,
    val savedAt: Long = 0L,
) {
    /**
     * Always in MB: 1_234_567 bytes gives "1.2 MB", and 500 bytes gives "0.0 MB".
     */
    val sizeLabel: String
        get() = "%.1f MB".format(Locale.getDefault(), bytes / 1_000_000.0)
}
