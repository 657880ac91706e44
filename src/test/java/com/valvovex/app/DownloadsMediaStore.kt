package com.valvovex.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * The media store's Downloads collection as Android 10+ keeps it, files kept under the app's files
 * folder. Robolectric's own media store refuses a video in Download/, which a real device allows.
 */
class DownloadsMediaStore : ContentProvider() {
    private val files = mutableMapOf<Uri, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val item = ContentUris.withAppendedId(uri, files.size + 1L)
        files[item] = File(context!!.filesDir, "media/" + values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        return item
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files.getValue(uri).also { it.parentFile!!.mkdirs() }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = if (uri in files) 1 else 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = if (files.remove(uri)?.delete() == true) 1 else 0

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null

    override fun getType(uri: Uri): String? = null
}
