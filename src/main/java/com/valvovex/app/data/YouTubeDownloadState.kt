package com.valvovex.app.data

import android.app.DownloadManager
import android.net.Uri

/** Status values follow Android DownloadManager's status constants. */
data class YouTubeDownloadState(
    val status: Int = DownloadManager.STATUS_PENDING,
    val downloaded: Long = 0,
    val total: Long = -1,
    val uri: Uri? = null,
    val error: String? = null,
    val stage: String = "Waiting to download",
)
