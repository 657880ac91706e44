/*
 * Tells whether the input, after LinkInput normalization, points to facebook.com, any of its
 * subdomains, or fb.watch.
 */
package com.valvovex.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object FacebookLink {
    fun matches(input: String): Boolean {
        val normalized = LinkInput.normalizeWebUrl(input) ?: return false
        // Input that fails to normalize or parse gives false.
        val host = normalized.toHttpUrlOrNull()?.host ?: return false
        return host == "facebook.com" ||
            host.endsWith(".facebook.com") ||
            host == "fb.watch"
    }
}
