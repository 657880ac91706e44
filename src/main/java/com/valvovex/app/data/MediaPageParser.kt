/*
 * Pulls candidate video and image URLs out of an HTML page and flags whether the page looks like a
 * login wall or should hold video. parse scans meta tags, video elements and inline scripts.
 * Script bodies are read as JSON through visitJson and also scanned with two regexes. Every
 * candidate goes through add, which filters it, resolves it against the page URL and puts it in
 * one of two insertion-ordered sets. The result lists all video candidates before image
 * candidates.
 */
package com.valvovex.app.data

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlin.text.RegexOption
import okhttp3.HttpUrl
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

object MediaPageParser {
    /**
     * Used only to decode the quoted literals captured by quotedField, so that JSON escape
     * sequences become plain characters.
     */
    private val gson = Gson()
    /**
     * Compared against lowercased JSON keys, so entries must stay lowercase; a key "contentUrl"
     * matches "contenturl".
     */
    private val videoKeys = setOf(
        "video_url",
        "hd_src",
        "sd_src",
        "playable_url",
        "playable_url_quality_hd",
        "contenturl",
        "browser_native_hd_url",
        "browser_native_sd_url",
    )
    /**
     * Quotes around the key are optional, so JavaScript object literals match too. Group 2 is the
     * whole double-quoted value, quotes and backslash escapes included, so it can be handed to
     * gson as a JSON string.
     */
    private val quotedField = Regex(
        """["']?(video_url|hd_src|sd_src|playable_url|playable_url_quality_hd|browser_native_hd_url|browser_native_sd_url)["']?\s*:\s*("(?:\\.|[^"\\])*")""",
    )
    /**
     * Matches an absolute http(s) URL whose path ends in one of the listed extensions, with an
     * optional query. It stops at whitespace, quotes, angle brackets and backslashes, so URLs
     * written with escaped slashes are not matched.
     */
    private val directUrl = Regex(
        """https?://[^\s"'<>\\]+\.(?:mp4|webm|mov|m4v|m3u8|mpd)(?:\?[^\s"'<>\\]*)?""",
        RegexOption.IGNORE_CASE,
    )

    fun parse(html: String, pageUrl: HttpUrl): ParsedMediaPage {
        val document = Jsoup.parse(html, pageUrl.toString())
        val videos = linkedSetOf<MediaCandidate>()
        val images = linkedSetOf<MediaCandidate>()

        // The property attribute wins and name is the fallback; lowercasing lets "OG:VIDEO" match.
        document.select("meta[content]").forEach { meta ->
            when (meta.attr("property").ifBlank { meta.attr("name") }.lowercase()) {
                "og:video", "og:video:url", "og:video:secure_url", "twitter:player:stream" ->
                    add(pageUrl, videos, images, meta.attr("content"), declaredVideo = true)
                "og:image", "og:image:url", "og:image:secure_url" ->
                    add(pageUrl, videos, images, meta.attr("content"), declaredVideo = false)
            }
        }

        // Both a src on the video element and a src on a nested source element count as video.
        document.select("video[src], video source[src]").forEach { element ->
            add(pageUrl, videos, images, element.attr("src"), declaredVideo = true)
        }

        document.select("script").forEach { script ->
            val data = script.data().trim()
            // Text after the first '=' is used, with the trailing ';' removed, so "window.x =
            // {...};" yields "{...}". Without '=' the result is empty and the JSON step is
            // skipped.
            val jsonText = when {
                data.startsWith('{') || data.startsWith('[') -> data
                else -> data.substringAfter('=', missingDelimiterValue = "").trim().removeSuffix(";")
            }
            if (jsonText.isNotBlank()) {
                // Ordinary JavaScript fails to parse, and the error is ignored.
                try {
                    JsonParser.parseString(jsonText).visitJson(pageUrl, videos, images)
                } catch (_: RuntimeException) {
                }
            }
            // Runs on every script even when JSON parsing succeeded, so the same URL can be found
            // twice; the sets keep one entry for equal candidates.
            quotedField.findAll(data).forEach { match ->
                try {
                    val value = gson.fromJson(match.groupValues[2], String::class.java)
                    add(pageUrl, videos, images, value, declaredVideo = true)
                } catch (_: RuntimeException) {
                }
            }
            // Scripts mentioning either marker get no raw URL scan, just as visitJson skips keys
            // with these names.
            if (!data.contains("adaptiveFormats") && !data.contains("signatureCipher")) {
                directUrl.findAll(data).forEach { match ->
                    add(
                        pageUrl = pageUrl,
                        videos = videos,
                        images = images,
                        rawUrl = match.value.replace("&amp;", "&"),
                        declaredVideo = true,
                    )
                }
            }
        }

        val path = pageUrl.encodedPath.lowercase()
        // "/login/x" and "/login.php" count, but "/loginhelp" does not. A password form only
        // counts when no video was found.
        val loginRequired = path.contains("/accounts/login") ||
                path == "/login" ||
                path.startsWith("/login/") ||
                path == "/login.php" ||
                (videos.isEmpty() && document.select("form input[type=password]").isNotEmpty())
        val ogType = document.selectFirst("meta[property=og:type]")?.attr("content").orEmpty()
        // The marker regex runs case-insensitively over the raw HTML and is compiled on each call.
        val videoExpected = videos.isNotEmpty() ||
                ogType.contains("video", ignoreCase = true) ||
                Regex(
                    """(?i)(?:\"videos\"\s*:|\"video_list\"\s*:|\"story_pin_data\"\s*:|\"video_url\"\s*:|og:video)""",
                ).containsMatchIn(html)

        return ParsedMediaPage(
            candidates = (videos + images).toList(),
            loginRequired = loginRequired,
            videoExpected = videoExpected,
        )
    }

    private fun add(
        pageUrl: HttpUrl,
        videos: MutableSet<MediaCandidate>,
        images: MutableSet<MediaCandidate>,
        rawUrl: String?,
        declaredVideo: Boolean,
    ) {
        // Null, blank, blob: and data: values are dropped.
        val value = rawUrl?.trim()
            ?.takeIf { it.isNotEmpty() && !it.startsWith("blob:") && !it.startsWith("data:") }
            ?: return
        // Entities such as &amp; are decoded, then relative paths are resolved against the page.
        // An unparseable result gives null and is skipped.
        val resolved = pageUrl.resolve(Parser.unescapeEntities(value, false)) ?: return
        // URLs carrying a username or password are never kept.
        if (resolved.username.isNotEmpty() || resolved.password.isNotEmpty()) return
        if (declaredVideo) {
            videos += MediaCandidate(resolved.toString(), true)
        } else {
            images += MediaCandidate(resolved.toString(), false)
        }
    }

    private fun JsonElement.visitJson(
        pageUrl: HttpUrl,
        videos: MutableSet<MediaCandidate>,
        images: MutableSet<MediaCandidate>,
        depth: Int = 0,
    ) {
        // Each array or nested value adds one level, and anything deeper than 40 is ignored.
        if (depth > 40) return
        when {
            isJsonArray -> asJsonArray.forEach { it.visitJson(pageUrl, videos, images, depth + 1) }
            isJsonObject -> {
                val obj = asJsonObject
                val mimeType = obj.get("mimeType")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                // Plain "url" entries count unless they are audio-only or video-only streams.
                val isMedia = !mimeType.startsWith("audio/") &&
                        (!mimeType.startsWith("video/") || obj.has("audioQuality"))
                // Keys with these names are skipped whole, and their contents are not visited.
                obj.entrySet().forEach { (key, value) ->
                    if (key == "cipher" || key == "signatureCipher" || key == "adaptiveFormats") return@forEach
                    if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                        val rawValue = value.asString
                        // With mimeType "video/mp4" and an audioQuality key, a "url" value is
                        // kept. Without audioQuality, isMedia is false and the value is ignored.
                        // The "url" check is case-sensitive.
                        val recognized = key.lowercase() in videoKeys ||
                                (key == "url" && isMedia &&
                                        (mimeType.startsWith("video/") || directUrl.containsMatchIn(rawValue)))
                        if (recognized) add(pageUrl, videos, images, rawValue, declaredVideo = true)
                    } else {
                        // Numbers, booleans and nulls reach this branch too, but visitJson does
                        // nothing for them.
                        value.visitJson(pageUrl, videos, images, depth + 1)
                    }
                }
            }
        }
    }
}
