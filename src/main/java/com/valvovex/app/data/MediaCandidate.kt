/*
 * Pairs a candidate media URL with a flag telling whether it is video.
 */
package com.valvovex.app.data

data class MediaCandidate(
    val url: String,
    val isVideo: Boolean
)
