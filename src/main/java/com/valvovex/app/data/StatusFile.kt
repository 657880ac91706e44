/*
 * Describes one status file by its Uri, name, MIME type, video flag and modification time.
 */
package com.valvovex.app.data

import android.net.Uri

data class StatusFile(
    val uri: Uri,
    val name: String,
    val mime: String,
    val isVideo: Boolean,
    val modified: Long
)
