/*
 * Reads display labels for a status file. The size comes from a content-resolver query of
 * OpenableColumns.SIZE and the duration comes from MediaMetadataRetriever, and runCatching turns
 * any failure of either into a null label.
 */
package com.valvovex.app.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.provider.OpenableColumns
import com.valvovex.app.data.StatusFile
import java.util.Locale

// Returns a size label and, for videos, a duration label; either is null when it cannot be read.
internal fun loadStatusMetadata(context: Context, file: StatusFile): Pair<String?, String?> {
    // Sizes use decimal units: 2_500_000 bytes gives "2.5 MB", while 999_999 bytes gives "999 KB"
    // through integer division.
    val sizeLabel = runCatching {
        context.contentResolver.query(file.uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
        }
    }.getOrNull()?.let { bytes ->
        if (bytes >= 1_000_000) "%.1f MB".format(Locale.getDefault(), bytes / 1_000_000.0)
        else "${bytes / 1_000} KB"
    }

    val durationLabel = if (!file.isVideo) null else runCatching {
        MediaMetadataRetriever().run {
            try {
                setDataSource(context, file.uri)
                // For example, 125_400 ms gives 125 s and "2:05", and minutes are never wrapped
                // into hours.
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()?.let { milliseconds ->
                    val totalSeconds = milliseconds / 1000
                    "%d:%02d".format(Locale.getDefault(), totalSeconds / 60, totalSeconds % 60)
                }
            } finally {
                release()
            }
        }
    }.getOrNull()

    return sizeLabel to durationLabel
}
