/*
 * Tells whether a string is an http(s) URL whose host is one of three listed domains or a
 * subdomain of one.
 */
package com.valvovex.app.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object VidmateLink {
    fun matches(input: String): Boolean {
        val host = input.toHttpUrlOrNull()?.host ?: return false
        return listOf("vidmate.com", "vmate.com", "sharevideo1.com").any { domain ->
            host == domain || host.endsWith(".$domain")
        }
    }
}
