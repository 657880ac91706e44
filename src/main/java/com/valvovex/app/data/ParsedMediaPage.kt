/*
 * Output of MediaPageParser.parse: candidates with videos first, plus login and expected-video
 * flags.
 */
package com.valvovex.app.data

data class ParsedMediaPage(
    val candidates: List<MediaCandidate>,
    val loginRequired: Boolean,
    val videoExpected: Boolean,
)
