package com.valvovex.app.data

/**
 * Returns the direct media URL and whether it is a video, using [MediaLinkExtractor].
 */
object PinterestDownloader {
    /**
     * Nothing is caught here; failures from extract reach the caller.
     */
    suspend fun extractMediaUrl(url: String): Pair<String, Boolean> {
        val result = MediaLinkExtractor.extract(url)
        return result.directMediaUrl to result.isVideo
    }
}
