package com.valvovex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.File

/**
 * A document tree as the system's file picker grants it: one folder, here the WhatsApp statuses,
 * whose files are real files under the app's files folder.
 */
class StatusFolder : ContentProvider() {
    private val folder by lazy { File(context!!.filesDir, "statuses").apply { mkdirs() } }
    private val types = mutableMapOf<String, String>()

    val tree: Uri get() = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT)

    fun add(name: String, mimeType: String, bytes: ByteArray) {
        File(folder, name).writeBytes(bytes)
        types[name] = mimeType
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): MatrixCursor {
        val columns = projection ?: arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
        val documentId = DocumentsContract.getDocumentId(uri)
        val children = uri.pathSegments.last() == "children"
        val names = if (children) types.keys.toList() else listOf(documentId.removePrefix("$ROOT/"))
        return MatrixCursor(columns).apply {
            for (name in names) addRow(columns.map { column ->
                when (column) {
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID -> "$ROOT/$name"
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME -> name
                    DocumentsContract.Document.COLUMN_MIME_TYPE -> types[name] ?: DocumentsContract.Document.MIME_TYPE_DIR
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED -> File(folder, name).lastModified()
                    DocumentsContract.Document.COLUMN_SIZE -> File(folder, name).length()
                    DocumentsContract.Document.COLUMN_FLAGS -> 0
                    else -> null
                }
            })
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, DocumentsContract.getDocumentId(uri).removePrefix("$ROOT/")), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = types[DocumentsContract.getDocumentId(uri).removePrefix("$ROOT/")]

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.android.externalstorage.documents"
        const val ROOT = "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses"
    }
}
