/*
 * Turns a pasted link into an ExtractedMedia and queues its download. extract either shortcuts
 * matched Instagram links, delegates to a shared engine, or builds a worker-bound result after
 * recoverable failures. startDownload checks workerSourceUrl, then youtubeSourceUrl, and otherwise
 * has DownloadManager fetch directMediaUrl.
 */
package com.valvovex.app.data

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object MediaLinkExtractor {
    private val engine = MediaExtractionEngine()

    suspend fun extract(
        urlText: String,
        requestContext: MediaRequestContext = MediaRequestContext(),
        pageHtml: String? = null,
    ): ExtractedMedia {
        // Instagram links skip the engine and are handed straight to the download worker.
        if (pageHtml == null && InstagramLink.matches(urlText)) {
            // Passing pageHtml skips this shortcut. When normalization returns null, the trimmed
            // raw text is used for both address fields.
            val webUrl = LinkInput.normalizeWebUrl(urlText) ?: urlText.trim()
            return ExtractedMedia(
                directMediaUrl = webUrl,
                isVideo = true,
                platform = "Instagram",
                suggestedFileName = "Instagram_${System.currentTimeMillis()}.mp4",
                workerSourceUrl = webUrl,
            )
        }
        return try {
            engine.extract(urlText, requestContext, pageHtml)
        } catch (error: MediaExtractionException) {
            // For some platforms, recoverable failures fall back to the download worker.
            val platform = when {
                // Pinterest is tested first, so a link matching several patterns takes the
                // earliest name.
                PinterestLink.matches(urlText) -> "Pinterest"
                FacebookLink.matches(urlText) -> "Facebook"
                VidmateLink.matches(urlText) -> "VidMate"
                else -> null
            }
            // INVALID_URL, TIMEOUT, LOGIN_REQUIRED and INVALID_MEDIA are rethrown, as is any
            // failure on an unmatched link.
            if (platform != null && error.reason in listOf(
                    MediaFailure.NO_MEDIA,
                    MediaFailure.UNSUPPORTED_STREAM,
                    MediaFailure.HTTP,
                    MediaFailure.NETWORK,
                )
            ) {
                // directMediaUrl keeps the untrimmed text. startDownload reads workerSourceUrl
                // first, so the trimmed copy is the one queued.
                ExtractedMedia(
                    directMediaUrl = urlText,
                    isVideo = true,
                    platform = platform,
                    suggestedFileName = "${platform}_${System.currentTimeMillis()}.mp4",
                    workerSourceUrl = urlText.trim(),
                )
            } else {
                throw error
            }
        }
    }

    suspend fun startDownload(context: Context, extracted: ExtractedMedia): Long {
        // ensureActive stops the call before any enqueue if the coroutine was already cancelled.
        return withContext(Dispatchers.IO) {
            ensureActive()
            // When both source fields are set, the worker source wins.
            extracted.workerSourceUrl?.let {
                return@withContext YouTubeDownloads.enqueue(context, it, extracted.suggestedFileName)
            }
            extracted.youtubeSourceUrl?.let {
                return@withContext YouTubeDownloads.enqueue(context, it, extracted.suggestedFileName)
            }
            // The suggested name serves as both the notification title and the file name under
            // public Downloads.
            val request = DownloadManager.Request(Uri.parse(extracted.directMediaUrl))
                .setTitle(extracted.suggestedFileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    extracted.suggestedFileName,
                )
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(true)
            extracted.requestHeaders.forEach { (name, value) -> request.addRequestHeader(name, value) }
            extracted.mimeType?.let { request.setMimeType(it) }
            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // Returns the DownloadManager id of the queued download.
            manager.enqueue(request)
        }
    }
}
