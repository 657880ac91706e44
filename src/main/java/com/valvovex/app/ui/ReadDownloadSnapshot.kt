/*
 * Delegates to readDownload on the application context rather than the caller's context, passing
 * the other arguments unchanged.
 */
package com.valvovex.app.ui

import android.app.DownloadManager
import android.content.Context

internal suspend fun readDownloadSnapshot(
    context: Context,
    manager: DownloadManager,
    downloadId: Long,
    isVideo: Boolean,
): DownloadSnapshot = context.applicationContext.readDownload(manager, downloadId, isVideo)
