/*
 * Tells whether the input normalizes to a URL on instagram.com or instagr.am, or on any of their
 * subdomains.
 */
package com.valvovex.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object InstagramLink {
    fun matches(input: String): Boolean {
        val normalized = LinkInput.normalizeWebUrl(input) ?: return false
        val host = normalized.toHttpUrlOrNull()?.host ?: return false
        return host == "instagram.com" ||
            host.endsWith(".instagram.com") ||
            host == "instagr.am" ||
            host.endsWith(".instagr.am")
    }
}
