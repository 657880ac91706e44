/*
 * Passes the URL to MediaLinkExtractor and keeps only the direct media URL and the video flag.
 */
package com.valvovex.app.data

object FacebookDownloader {
    suspend fun extractMediaUrl(url: String): Pair<String, Boolean> {
        val media = MediaLinkExtractor.extract(url)
        return media.directMediaUrl to media.isVideo
    }
}
