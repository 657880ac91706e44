/*
 * Resolves a post link to a video address through MediaLinkExtractor and reports whether writing
 * to shared storage is allowed.
 */
package com.valvovex.app.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

object MediaDownloader {
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/120.0 Safari/537.36"

    /**
     * Other extraction failures propagate unchanged; for worker-routed results the returned value
     * is the page link rather than a file address.
     */
    suspend fun extractVideoUrl(postUrl: String): String {
        val media = MediaLinkExtractor.extract(postUrl)
        if (!media.isVideo) {
            throw MediaExtractionException(
                MediaFailure.INVALID_MEDIA,
                "This link contains an image, not a video.",
            )
        }
        return media.directMediaUrl
    }

    /**
     * On API 29 (Q) and later this is always true; older versions need WRITE_EXTERNAL_STORAGE
     * granted.
     */
    fun hasStoragePermission(context: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
}
