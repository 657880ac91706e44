/*
 * Failure categories carried by MediaExtractionException; MediaLinkExtractor checks four of them
 * to decide on a fallback.
 */
package com.valvovex.app.data

enum class MediaFailure {
    INVALID_URL,
    NETWORK,
    TIMEOUT,
    HTTP,
    LOGIN_REQUIRED,
    UNSUPPORTED_STREAM,
    NO_MEDIA,
    INVALID_MEDIA,
}
