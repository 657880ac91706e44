package com.valvovex.app

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/**
 * DownloadManager with finished downloads, which Robolectric's own shadow cannot report (its rows
 * have no finish time, and its query ignores the status filter).
 */
@Implements(DownloadManager::class)
class FinishedDownloads : ShadowDownloadManager() {
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = MatrixCursor(
        arrayOf(
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP,
        ),
    ).apply {
        files.forEach { (id, file) ->
            addRow(arrayOf(id, file.name, DownloadManager.STATUS_SUCCESSFUL, file.length(), file.length(), file.lastModified()))
        }
    }

    @Implementation
    protected fun getUriForDownloadedFile(id: Long): Uri? = files[id]?.let(Uri::fromFile)

    companion object {
        val files = linkedMapOf<Long, File>()
    }
}
