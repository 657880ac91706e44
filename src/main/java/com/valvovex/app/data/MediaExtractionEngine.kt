/*
 * Turns a typed link into an ExtractedMedia that names one direct media file, its kind, a file
 * name and the headers needed to fetch it again. extract normalizes the link and then takes one of
 * three paths: it answers YouTube without a request, reads HTML it was given, or fetches the link.
 * A response that is already media goes straight to checkedMedia, while a page goes through
 * fromPage, which picks one candidate and opens it. Every request passes through open, which turns
 * network failures and non-2xx answers into MediaExtractionException. The caller must close every
 * Response that open returns. One OkHttpClient in the companion serves every engine.
 */
package com.valvovex.app.data

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Finds the media file behind a link. A page is fetched (or the given HTML is read), its media are
 * collected by [MediaPageParser], the first video (else image) is taken, and the file's first bytes
 * must be that media. YouTube links are handed to the background worker without any request.
 */
class MediaExtractionEngine {

    /**
     * Runs wholly on the IO dispatcher, so it may be called from the main thread; the failures it
     * raises itself are MediaExtractionExceptions carrying a message meant for the user.
     */
    suspend fun extract(
        urlText: String,
        requestContext: MediaRequestContext,
        pageHtml: String? = null,
    ): ExtractedMedia = withContext(Dispatchers.IO) {
        // A link that LinkInput cannot normalize, or that OkHttp cannot parse, stops here before
        // any request is sent.
        val url = LinkInput.normalizeWebUrl(urlText)?.toHttpUrlOrNull()
            ?: throw MediaExtractionException(MediaFailure.INVALID_URL, "Enter a valid link.")
        val platform = platformOf(url.toString())
        // Supplied HTML skips this shortcut, so a YouTube page that was already fetched is parsed
        // like any other page.
        if (pageHtml == null && platform == "YouTube") {
            // YouTube serves audio and video apart, so only the worker can save it.
            val source = YouTubeLink.canonical(url.toString())
            return@withContext ExtractedMedia(source, true, platform, fileName(platform, "mp4"), youtubeSourceUrl = source)
        }
        if (pageHtml != null) return@withContext fromPage(pageHtml, url, platform, requestContext)
        open(url.toString(), requestContext).use { response ->
            val finalUrl = response.request.url
            // A response typed as video or image, or whose path ends in a known media extension,
            // is the file itself and is never parsed as HTML.
            if (isMediaResponse(response)) {
                return@withContext checkedMedia(response, platform, requestContext)
            }
            // finalUrl is the address that actually answered after redirects, so the page is
            // parsed under it rather than under the typed link.
            fromPage(response.body!!.string(), finalUrl, platform, requestContext)
        }
    }

    private fun fromPage(html: String, pageUrl: HttpUrl, platform: String, context: MediaRequestContext): ExtractedMedia {
        val page = MediaPageParser.parse(html, pageUrl)
        // Video candidates whose path ends in m3u8 or mpd list segments rather than one file, so
        // they are set apart and only serve to explain a failure.
        val streams = page.candidates.filter { it.isVideo && isStreamManifest(it.url) }
        val playable = page.candidates - streams.toSet()
        // A page that holds a video gives that video or nothing, never its preview image.
        val chosen = playable.firstOrNull { it.isVideo } ?: playable.firstOrNull()?.takeUnless { page.videoExpected }
            ?: throw when {
                // The reason is chosen in order: a streamed-only video comes first, and a sign-in
                // page counts only when the page gave no candidates at all; e.g. a page whose one
                // video is an .m3u8 and whose image is withheld by videoExpected gives
                // UNSUPPORTED_STREAM.
                streams.isNotEmpty() -> MediaExtractionException(MediaFailure.UNSUPPORTED_STREAM, "This video is only streamed in parts and cannot be saved.")
                page.candidates.isEmpty() && page.loginRequired -> MediaExtractionException(MediaFailure.LOGIN_REQUIRED, "This page needs you to sign in. Open it in Browser, sign in, then try again.")
                else -> MediaExtractionException(MediaFailure.NO_MEDIA, "No downloadable media found on this page.")
            }
        // The media is asked for as the page itself would ask: with the page as referer.
        val mediaContext = context.copy(referer = pageUrl.toString())
        // chosen.isVideo passes the parser's verdict along, for servers that answer with a generic
        // content type.
        return open(chosen.url, mediaContext).use { checkedMedia(it, platform, mediaContext, chosen.isVideo) }
    }

    /** The response's media, once its first bytes are seen to be that kind of media. */
    private fun checkedMedia(
        response: Response,
        platform: String,
        context: MediaRequestContext,
        declaredVideo: Boolean? = null,
    ): ExtractedMedia {
        val url = response.request.url.toString()
        // Only a video or image type says what the file is; a generic one leaves it to the page or the name.
        val mediaType = response.body?.contentType()?.takeIf { it.type == "video" || it.type == "image" }
        val mimeType = mediaType?.let { "${it.type}/${it.subtype}" }
        // The kind is settled in order: a video or image content type, then declaredVideo, then
        // the URL's extension; e.g. application/octet-stream served at /clip.webm with no
        // declaredVideo counts as video.
        val isVideo = mediaType?.let { it.type == "video" } ?: declaredVideo ?: (extensionOf(url) in VIDEO_EXTENSIONS)
        // peekBody reads up to PREFIX_BYTES without consuming the body's stream.
        if (!MediaResponseValidator.matches(response.peekBody(PREFIX_BYTES).bytes(), isVideo)) {
            throw MediaExtractionException(MediaFailure.INVALID_MEDIA, "The link did not lead to a ${if (isVideo) "video" else "photo"} file.")
        }
        // These are the headers the file was just fetched with, kept so that a later download can
        // repeat the same request; Referer and Cookie appear only when the context supplies them.
        val headers = listOfNotNull(
            "User-Agent" to context.userAgent,
            context.referer?.let { "Referer" to it },
            context.cookiesForUrl(url)?.let { "Cookie" to it },
        ).toMap()
        // A mapped MIME type wins, then a known URL extension, then a default by kind; e.g.
        // image/avif at /p/photo with isVideo false gives jpg, since the map lacks avif and the
        // path has no dot.
        val extension = EXTENSIONS[mimeType] ?: extensionOf(url).takeIf { it in VIDEO_EXTENSIONS || it in IMAGE_EXTENSIONS }
            ?: if (isVideo) "mp4" else "jpg"
        return ExtractedMedia(url, isVideo, platform, fileName(platform, extension), headers, mimeType)
    }

    /** Sends a GET with the context's user agent, referer and cookies; only a 2xx answer is returned. */
    internal fun open(url: String, context: MediaRequestContext): Response {
        val request = Request.Builder().url(url).header("User-Agent", context.userAgent).apply {
            context.referer?.let { header("Referer", it) }
            context.cookiesForUrl(url)?.let { header("Cookie", it) }
        }.build()
        val response = try {
            client.newCall(request).execute()
        } catch (error: InterruptedIOException) {
            // InterruptedIOException, which OkHttp timeouts raise, is a subclass of IOException,
            // so it is caught first to keep the two messages apart.
            throw MediaExtractionException(MediaFailure.TIMEOUT, "The site took too long to answer. Please retry.")
        } catch (error: IOException) {
            throw MediaExtractionException(MediaFailure.NETWORK, "Could not reach the site. Check your connection and retry.")
        }
        if (!response.isSuccessful) {
            // The failed response is closed here because the caller never receives it; a returned
            // response belongs to the caller, who must close it.
            response.close()
            throw MediaExtractionException(MediaFailure.HTTP, "The site answered with error ${response.code}.")
        }
        return response
    }

    private fun isMediaResponse(response: Response): Boolean {
        val type = response.body?.contentType()?.type
        return type == "video" || type == "image" ||
            extensionOf(response.request.url.toString()).let { it in VIDEO_EXTENSIONS || it in IMAGE_EXTENSIONS }
    }

    companion object {
        /**
         * Size of the leading slice handed to MediaResponseValidator.
         */
        private const val PREFIX_BYTES = 32L
        private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "mov", "webm", "mkv")
        private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "webp")
        private val EXTENSIONS = mapOf(
            "video/mp4" to "mp4", "video/webm" to "webm", "video/quicktime" to "mov",
            "image/jpeg" to "jpg", "image/png" to "png", "image/gif" to "gif", "image/webp" to "webp",
        )
        /**
         * Held in the companion so every engine shares one connection pool; a connect longer than
         * 15 seconds, or a 30-second gap while reading, reaches open's caller as TIMEOUT.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

        internal fun platformOf(url: String): String = when {
            YouTubeLink.matches(url) -> "YouTube"
            InstagramLink.matches(url) -> "Instagram"
            PinterestLink.matches(url) -> "Pinterest"
            FacebookLink.matches(url) -> "Facebook"
            VidmateLink.matches(url) -> "VidMate"
            else -> url.toHttpUrlOrNull()?.host ?: "Media"
        }

        /**
         * e.g. Instagram and mp4 give Instagram_ followed by the current epoch milliseconds and
         * .mp4.
         */
        private fun fileName(platform: String, extension: String) = "${platform}_${System.currentTimeMillis()}.$extension"

        private fun extensionOf(url: String) =
            url.toHttpUrlOrNull()?.encodedPath?.substringAfterLast('/')?.substringAfterLast('.', "")?.lowercase().orEmpty()

        private fun isStreamManifest(url: String) = extensionOf(url) == "m3u8" || extensionOf(url) == "mpd"
    }
}
