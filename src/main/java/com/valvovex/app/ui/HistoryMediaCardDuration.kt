/*
 * Reads a media file's duration with MediaMetadataRetriever and formats it as m:ss below one hour
 * or h:mm:ss from one hour up; it returns null when the duration is missing or the source can't be
 * read.
 */
package com.valvovex.app.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import java.util.Locale
import java.util.concurrent.CancellationException

suspend fun historyMediaCardDuration(context: Context, item: SavedDownload): String? =
    MediaMetadataRetriever().run {
        try {
            setDataSource(context, item.uri)
            val durationMs = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            durationMs?.let { millis ->
                val totalSeconds = millis / 1000L
                // For example, 3725000 ms gives 3725 s, shown as 1:02:05, while 125000 ms gives
                // 2:05.
                if (totalSeconds >= 3600L) {
                    String.format(
                        Locale.getDefault(),
                        "%d:%02d:%02d",
                        totalSeconds / 3600L,
                        totalSeconds / 60L % 60L,
                        totalSeconds % 60L
                    )
                } else {
                    String.format(
                        Locale.getDefault(),
                        "%d:%02d",
                        totalSeconds / 60L,
                        totalSeconds % 60L
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below doesn't swallow it.
            throw e
        } catch (e: Exception) {
            // Unreadable media has no duration to show
            null
        } finally {
            // The retriever is released on every path, including the rethrow.
            release()
        }
    }
