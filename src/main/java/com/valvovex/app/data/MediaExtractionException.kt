/*
 * Pairs a MediaFailure reason with an IOException message so callers can branch on cause.
 */
package com.valvovex.app.data

import java.io.IOException

class MediaExtractionException(
    val reason: MediaFailure,
    message: String,
) : IOException(message)
