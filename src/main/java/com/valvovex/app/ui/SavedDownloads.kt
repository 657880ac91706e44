/*
 * Exposes a saved-media list to Compose that refreshes itself. A produced-state loop runs
 * loadSavedDownloads on the IO dispatcher, publishes the list or an error, then waits before
 * polling again. loadSavedDownloads keeps completed DownloadManager files whose opening bytes pass
 * MediaResponseValidator. It adds StatusRepository and YouTubeDownloads entries whose URI still
 * yields a byte. Leaving composition cancels the loop.
 */
package com.valvovex.app.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.valvovex.app.data.MediaResponseValidator
import com.valvovex.app.data.StatusRepository
import com.valvovex.app.data.YouTubeDownloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun rememberSavedDownloads(): State<SavedDownloadsState> {
    // The application context is the produceState key, so the loop restarts only if it changes and
    // does not hold on to an activity.
    val context = LocalContext.current.applicationContext
    return produceState(SavedDownloadsState(), context) {
        // Reload the list every three seconds.
        while (true) {
            value = withContext(Dispatchers.IO) {
                try {
                    SavedDownloadsState(items = loadSavedDownloads(context), loading = false)
                } catch (e: Exception) {
                    // A failure replaces the shown list with an empty one plus the message, and
                    // the next pass retries.
                    SavedDownloadsState(error = "Unable to read saved downloads.", loading = false)
                }
            }
            delay(3_000)
        }
    }
}

// Successful downloads whose first bytes look like media, plus saved entries that can still be opened, newest first.
private fun loadSavedDownloads(context: Context): List<SavedDownload> {
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val result = mutableListOf<SavedDownload>()
    manager.query(DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL))?.use { cursor ->
        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
            val uri = manager.getUriForDownloadedFile(id) ?: continue
            val title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)) ?: "Media"
            val reportedBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val header = try {
                context.contentResolver.openInputStream(uri)?.use { input ->
                    val bytes = ByteArray(32)
                    // Loops because read may return fewer bytes than asked, so a 10-byte file
                    // yields a 10-byte header.
                    var count = 0
                    while (count < bytes.size) {
                        val read = input.read(bytes, count, bytes.size - count)
                        if (read <= 0) break
                        count += read
                    }
                    bytes.copyOf(count)
                }
            } catch (e: Exception) {
                null
            } ?: continue
            val isVideo = MediaResponseValidator.matches(header, isVideo = true)
            // Headers matching the video check are tagged video, while others must pass the
            // non-video check or are dropped.
            if (!isVideo && !MediaResponseValidator.matches(header, isVideo = false)) continue
            val completedAt = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP))
            result += SavedDownload(id, title, uri, isVideo, reportedBytes, completedAt)
        }
    }
    (StatusRepository(context).saved() + YouTubeDownloads.saved(context)).forEach { saved ->
        val uri = Uri.parse(saved.uri)
        // An entry is kept only if at least one byte reads, so empty files, null streams and
        // exceptions all drop it.
        if (runCatching { context.contentResolver.openInputStream(uri)?.use { it.read() >= 0 } == true }.getOrDefault(false)) {
            result += SavedDownload(saved.id, saved.name, uri, saved.isVideo, saved.bytes, saved.savedAt)
        }
    }
    // For DownloadManager rows, savedAt holds the last-modified timestamp, so both sources sort
    // together.
    return result.sortedByDescending { it.savedAt }
}
