/*
 * Checks whether input normalizes to a web URL whose host belongs to Pinterest; unparseable input
 * gives false.
 */
package com.valvovex.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object PinterestLink {
    fun matches(input: String): Boolean {
        val normalized = LinkInput.normalizeWebUrl(input) ?: return false
        val host = normalized.toHttpUrlOrNull()?.host ?: return false
        // Also accepts country hosts such as pinterest.de, pinterest.co.uk or pinterest.com.au,
        // with at most one leading subdomain label.
        return host == "pin.it" || host.endsWith(".pin.it") ||
            host == "pinterest.com" || host.endsWith(".pinterest.com") ||
            host.matches(Regex("""(?:[a-z0-9-]+\.)?pinterest\.(?:com?\.)?[a-z]{2}"""))
    }
}
