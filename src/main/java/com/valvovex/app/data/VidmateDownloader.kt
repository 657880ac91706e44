package com.valvovex.app.data

/** Resolves a shared link to its direct media URL and whether it is a video. */
object VidmateDownloader {
    /**
     * Returns the direct media URL paired with the video flag.
     */
    suspend fun extractMediaUrl(url: String): Pair<String, Boolean> {
        val media = MediaLinkExtractor.extract(url)
        return media.directMediaUrl to media.isVideo
    }
}
