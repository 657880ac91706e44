/*
 * Holds one resolved media link: the direct URL, whether it is video, and optional request
 * headers, MIME type and source URLs.
 */
package com.valvovex.app.data

data class ExtractedMedia(
    val directMediaUrl: String,
    val isVideo: Boolean,
    val platform: String,
    val suggestedFileName: String,
    val requestHeaders: Map<String, String> = emptyMap(),
    val mimeType: String? = null,
    val youtubeSourceUrl: String? = null,
    val workerSourceUrl: String? = null
)
