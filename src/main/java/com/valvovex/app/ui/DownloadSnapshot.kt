package com.valvovex.app.ui

import android.app.DownloadManager
import android.net.Uri

/** UI-сводка прогресса загрузки одной записи. */
internal data class DownloadSnapshot(
    val status: Int = DownloadManager.STATUS_PENDING,
    val downloaded: Long = 0L,
    val total: Long = -1L,
    val videoUri: Uri? = null,
    val error: String? = null,
    val stage: String? = null,
)
