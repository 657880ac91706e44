/*
 * Carries the user agent, an optional referer and a per-URL cookie lookup for media requests. The
 * defaults supply no referer and no cookies.
 */
package com.valvovex.app.data

data class MediaRequestContext(
    val userAgent: String = MediaDownloader.USER_AGENT,
    val referer: String? = null,
    val cookiesForUrl: (String) -> String? = { null },
)
