package com.valvovex.app.data

/**
 * The defaults are a desktop browser user agent, no referer, and no cookies for any URL.
 */
data class MediaRequestContext(
    val userAgent: String = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
    val referer: String? = null,
    val cookiesForUrl: (String) -> String? = { null },
)
