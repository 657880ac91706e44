/*
 * Recognizes YouTube links by host and rewrites watch, Shorts, live and embed links into one watch
 * URL. Unparseable input or an unsupported path throws MediaExtractionException; a non-YouTube
 * host or embedded credentials fail require instead.
 */
package com.valvovex.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object YouTubeLink {
    /**
     * An unparseable input gives a null host, which fails every comparison, so this returns false.
     */
    fun matches(input: String): Boolean = input.toHttpUrlOrNull()?.host.let { host ->
        host == "youtu.be" || host == "youtube.com" || host?.endsWith(".youtube.com") == true
    }

    fun canonical(input: String): String {
        val uri = input.toHttpUrlOrNull()
            ?: throw MediaExtractionException(MediaFailure.INVALID_URL, "Enter a valid YouTube link.")
        require(matches(input) && uri.username.isEmpty() && uri.password.isEmpty()) { "Invalid YouTube link." }
        // Example: youtube.com/shorts/abcdefghijk takes the second path segment; a channel path
        // such as /@name yields null and throws.
        val id = when (uri.host) {
            "youtu.be" -> uri.pathSegments.firstOrNull()
            else -> uri.pathSegments.firstOrNull()?.let { first ->
                when (first) {
                    "watch" -> uri.queryParameter("v")
                    "shorts", "live", "embed" -> uri.pathSegments.getOrNull(1)
                    else -> null
                }
            }
        }?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{11}")) }
            ?: throw MediaExtractionException(MediaFailure.INVALID_URL, "Paste a YouTube video or Shorts link, not a channel or playlist.")
        return "https://www.youtube.com/watch?v=$id"
    }
}
