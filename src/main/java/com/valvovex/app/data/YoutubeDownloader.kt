/*
 * Wraps MediaLinkExtractor.extract for older callers and returns the direct media URL with its
 * video flag.
 */
package com.valvovex.app.data

object YoutubeDownloader {
    @Deprecated("YouTube requires a background download and audio/video merge. Use MediaLinkExtractor.extract and startDownload.")
    suspend fun extractMediaUrl(url: String): Pair<String, Boolean> {
        val media = MediaLinkExtractor.extract(url)
        // A YouTube or worker source needs a background download, so it throws UNSUPPORTED_STREAM
        // instead.
        if (media.youtubeSourceUrl != null || media.workerSourceUrl != null) {
            throw MediaExtractionException(
                MediaFailure.UNSUPPORTED_STREAM,
                "YouTube has separate audio/video streams. Start this link from Saveit's download screen.",
            )
        }
        return media.directMediaUrl to media.isVideo
    }
}
