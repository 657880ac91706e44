/*
 * Runs one link's download as WorkManager work. It fetches the link's page itself, lets
 * MediaExtractionEngine pick the media from that HTML, then streams the file into Downloads
 * through DownloadTarget. Progress is published through setProgress. A pause comes from the
 * SharedPreferences file that also maps this work to its local id, and it is checked before every
 * read. Cancellation and every failure remove the partial file, and only NETWORK failures are
 * retried.
 */
package com.valvovex.app.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * The background download that [YouTubeDownloads] enqueues: it resolves the media behind the link's
 * page, saves it into the public Downloads collection while reporting progress (bytes, total,
 * stage), waits while the download is paused, and records the saved file.
 */
class YouTubeDownloadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * The work_<id> and paused_<id> entries read below live in this file.
     */
    private val prefs = context.getSharedPreferences("youtube_downloads", Context.MODE_PRIVATE)

    /** The id YouTubeDownloads gave this work: its work_<id> entry holds the work's UUID. */
    private val localId by lazy {
        // Found by scanning every entry for the one whose value is this work's UUID and computed
        // once on first use; if none is found, localId is null and a pause never takes effect.
        prefs.all.entries.firstOrNull { it.key.startsWith("work_") && it.value == id.toString() }?.key?.removePrefix("work_")
    }

    override suspend fun doWork(): Result {
        val source = inputData.getString("source")
            ?: return Result.failure(workDataOf("error" to "This download has no link."))
        val filename = inputData.getString("filename") ?: "SaveIt_${System.currentTimeMillis()}.mp4"
        return try {
            // A total of -1 marks the size as unknown until the file's response arrives.
            report(0, -1, "Finding media")
            val engine = MediaExtractionEngine()
            val pageContext = MediaRequestContext(MediaDownloader.USER_AGENT)
            // The page is read under the address it was finally served from, after any redirect.
            val (pageUrl, html) = withContext(Dispatchers.IO) {
                engine.open(source, pageContext).use { it.request.url.toString() to it.body!!.string() }
            }
            // Passing the HTML makes extract parse this page instead of taking its YouTube
            // shortcut, which resolves no file of its own.
            val media = engine.extract(pageUrl, pageContext, html)
            val (uri, bytes) = download(engine, media, filename)
            // Recorded only after the file is published, so a failed run leaves no entry behind.
            YouTubeDownloads.record(applicationContext, id, uri, filename, bytes)
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so WorkManager sees the stop, rather than a failure result.
            throw error
        } catch (error: MediaExtractionException) {
            // Only a lost connection can heal by itself; every other failure is final.
            if (error.reason == MediaFailure.NETWORK && runAttemptCount < MAX_RETRIES) Result.retry()
            else Result.failure(workDataOf("error" to error.message))
        } catch (error: IOException) {
            // I/O errors from DownloadTarget or the streams end the work at once, with their own
            // message when they have one.
            Result.failure(workDataOf("error" to (error.message ?: "The download failed.")))
        }
    }

    private suspend fun download(engine: MediaExtractionEngine, media: ExtractedMedia, filename: String): Pair<Uri, Long> =
        withContext(Dispatchers.IO) {
            val headers = media.requestHeaders
            // The request is rebuilt from the headers checkedMedia stored, so the file is asked
            // for just as it was when found; the stored cookie is sent whatever the address.
            val context = MediaRequestContext(headers["User-Agent"] ?: MediaDownloader.USER_AGENT, headers["Referer"]) { headers["Cookie"] }
            engine.open(media.directMediaUrl, context).use { response ->
                val body = response.body!!
                // The file is fetched anew, so its first bytes are checked again before anything
                // is written.
                if (!MediaResponseValidator.matches(response.peekBody(32).bytes(), media.isVideo)) {
                    throw MediaExtractionException(MediaFailure.INVALID_MEDIA, "The link did not lead to a media file.")
                }
                // -1 when the server sends no length, passed on unchanged in every progress
                // report.
                val total = body.contentLength()
                // Without a known video or image type, the kind picks the MIME type given to the
                // Downloads entry.
                val target = DownloadTarget(applicationContext, filename, media.mimeType ?: if (media.isVideo) "video/mp4" else "image/jpeg")
                try {
                    var written = 0L
                    // Starting at 0 makes the first chunk report at once; after that, reports come
                    // at most every PROGRESS_EVERY_MS.
                    var reportedAt = 0L
                    target.output.use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                // Checked before each read, so a paused download keeps its open
                                // stream and the bytes already written, and it resumes where it
                                // stopped.
                                waitWhilePaused(written, total)
                                // Ends the loop between chunks once the work is cancelled,
                                // throwing into the cleanup below.
                                coroutineContext.ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                written += read
                                if (System.currentTimeMillis() - reportedAt >= PROGRESS_EVERY_MS) {
                                    reportedAt = System.currentTimeMillis()
                                    report(written, total, "Downloading")
                                }
                            }
                        }
                    }
                    report(written, total, "Saving to Downloads")
                    // Both streams have been closed by their use blocks before publish runs, so
                    // the entry is whole when it becomes visible.
                    target.publish() to written
                } catch (error: Throwable) {
                    // A stopped or failed download leaves no partial file behind.
                    target.delete()
                    throw error
                }
            }
        }

    /** While this work's pause flag is set, the written part is kept and nothing is read. */
    private suspend fun waitWhilePaused(written: Long, total: Long) {
        // Polled every PAUSE_POLL_MS, re-reporting Paused each time, while the flag stays set.
        while (localId != null && prefs.getBoolean("paused_$localId", false)) {
            report(written, total, "Paused")
            delay(PAUSE_POLL_MS)
        }
    }

    /**
     * Observers of this work read its progress under the keys bytes, total and stage.
     */
    private suspend fun report(bytes: Long, total: Long, stage: String) =
        setProgress(workDataOf("bytes" to bytes, "total" to total, "stage" to stage))

    /** The file in the public Downloads collection: a pending MediaStore entry from Android 10, a plain file before. */
    private class DownloadTarget(context: Context, filename: String, mimeType: String) {
        private val resolver = context.contentResolver
        private val file: File?
        private val uri: Uri
        val output: OutputStream

        init {
            // An entry inserted with IS_PENDING 1 stays hidden from other apps until publish
            // clears the flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                file = null
                uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }) ?: throw IOException("Unable to create the file in Downloads.")
                output = resolver.openOutputStream(uri) ?: throw IOException("Unable to write the file in Downloads.")
            } else {
                val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // Before Android 10 the file is written straight into shared storage, which needs
                // the write permission HomeScreen requests.
                if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the Downloads folder.")
                file = File(directory, filename)
                uri = Uri.fromFile(file)
                output = file.outputStream()
            }
        }

        fun publish(): Uri {
            // Only a MediaStore entry needs publishing; a plain file is visible as soon as it is
            // written.
            if (file == null) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            return uri
        }

        fun delete() {
            // The stream is closed before its file or entry is removed, and a failing close is
            // ignored.
            runCatching { output.close() }
            if (file != null) file.delete() else runCatching { resolver.delete(uri, null, null) }
        }
    }

    private companion object {
        /**
         * runAttemptCount starts at 0, so the first three runs may ask for a retry after a network
         * failure, and the fourth fails for good.
         */
        const val MAX_RETRIES = 3
        const val PROGRESS_EVERY_MS = 500L
        const val PAUSE_POLL_MS = 1_000L
    }
}
