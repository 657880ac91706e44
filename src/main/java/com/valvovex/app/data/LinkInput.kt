package com.valvovex.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object LinkInput {
    private val httpCandidate = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    private val intentCandidate = Regex("""intent://[^\s<>"']+""", RegexOption.IGNORE_CASE)

    fun extract(text: String?): String? {
        if (text.isNullOrBlank()) return null

        // Both kinds of match are merged and ordered by their start offset, so the earliest link
        // in the text is tried first.
        val candidates = (httpCandidate.findAll(text) + intentCandidate.findAll(text))
            .sortedBy { it.range.first }
        for (match in candidates) {
            var value = match.value
            if (value.startsWith("intent://", ignoreCase = true)) {
                normalizeWebUrl(value)?.let { return it }
                continue
            }
            val whole = text.trim() == value
            if (!whole) {
                value = value.trimEnd(*charArrayOf())
            }
            // Drop trailing closing brackets that have no matching opener
            for ((open, close) in listOf('(' to ')', '[' to ']', '{' to '}')) {
                while (value.endsWith(close) && value.count { it == close } > value.count { it == open }) {
                    value = value.dropLast(1)
                }
            }
            // A candidate that OkHttp can't parse, or that has user info, falls through to the
            // next match.
            value.toHttpUrlOrNull()
                ?.takeIf { it.username.isEmpty() && it.password.isEmpty() }
                ?.let { return it.toString() }
        }
        return null
    }

    fun normalizeWebUrl(text: String?): String? {
        if (text.isNullOrBlank()) return null
        var value = text.trim()
            .trimEnd(*charArrayOf())
        // Rebuild an https URL from an Android intent:// link
        if (value.startsWith("intent://", ignoreCase = true)) {
            val intentIndex = value.indexOf("#Intent;", ignoreCase = true)
            if (intentIndex >= 0) value = value.substring(0, intentIndex)
            val payload = value.substringBefore('#').substringAfter("intent://", "")
            if (payload.isBlank()) return null
            // The authority ends at the first "/" or "?", and it is removed from the front of the
            // payload so the path and query follow the new host.
            val authority = payload.substringBefore('/').substringBefore('?')
            if (authority.isBlank()) return null
            val targetAuthority = if (authority.equals("applink.instagram.com", ignoreCase = true)) {
                "www.instagram.com"
            } else {
                authority
            }
            value = "https://" + targetAuthority + payload.removePrefix(authority)
        }
        value.toHttpUrlOrNull()
            ?.takeIf { it.username.isEmpty() && it.password.isEmpty() }
            ?.let { return it.toString() }
        return "https://$value".toHttpUrlOrNull()
            ?.takeIf { it.username.isEmpty() && it.password.isEmpty() }
            ?.toString()
    }

    /**
     * YouTube links use YouTubeLink.canonical as their key. Other URLs drop their fragment, and
     * their query is rebuilt with names in sorted order, skipping filtered names, so parameter
     * order doesn't change the key.
     */
    fun duplicateKey(text: String): String? {
        val normalized = normalizeWebUrl(text)?.toHttpUrlOrNull() ?: return null
        if (YouTubeLink.matches(normalized.toString())) return YouTubeLink.canonical(normalized.toString())
        val ignored = setOf(
            "fbclid", "igsh", "", "feature", "app",
            "utm_source", "utm_medium", "utm_campaign", "", "utm_content"
        )
        val builder = normalized.newBuilder().fragment(null).query(null)
        for (name in normalized.queryParameterNames.sorted()) {
            if (name in ignored || name.startsWith("", ignoreCase = true)) continue
            for (value in normalized.queryParameterValues(name)) builder.addQueryParameter(name, value)
        }
        return builder.build().toString()
    }
}
