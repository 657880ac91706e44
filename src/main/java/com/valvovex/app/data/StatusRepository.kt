/*
 * Finds a messaging app's status media folder through the Storage Access Framework, remembers the
 * tree the user grants, lists its images and videos, and copies chosen ones into a public SaveIt
 * folder. grant must run with the picked tree first, because hasAccess and list both read the
 * "wa_tree" preference it writes. save writes to a plain file before Q and to a pending MediaStore
 * entry from Q on. It then appends a JSON record to the "saved_statuses" string set, which saved
 * reads back.
 */
package com.valvovex.app.data

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class StatusRepository(context: Context) {
    private val ctx = context.applicationContext
    private val prefs = ctx.getSharedPreferences("saveit", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * From R on the path gains the Android/media/<package> prefix, so business=true on R gives
     * "primary:Android/media/com.w4b-package/WhatsApp Business/Media/.Statuses" as a document id
     * on the primary external storage provider.
     */
    fun initialUri(business: Boolean = false): Uri {
        val package_ = if (business) "com.whatsapp.w4b" else "com.whatsapp"
        val folder = if (business) "WhatsApp Business/Media/.Statuses" else "WhatsApp/Media/.Statuses"
        val relativePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            "primary:Android/media/$package_/$folder"
        } else {
            "primary:$folder"
        }
        return DocumentsContract.buildDocumentUri(
            "com.android.externalstorage.documents",
            relativePath,
        )
    }

    /**
     * Returns true only when the stored string parses and a persisted read permission for that
     * exact URI is still listed, so a revoked grant gives false.
     */
    fun hasAccess(): Boolean {
        val raw = prefs.getString("wa_tree", null) ?: return false
        val target = Uri.parse(raw) ?: return false
        return ctx.contentResolver.persistedUriPermissions.any {
            it.uri == target && it.isReadPermission
        }
    }

    /**
     * The permission is taken before the string is stored, so if taking it throws, the preference
     * keeps its old value.
     */
    fun grant(tree: Uri) {
        ctx.contentResolver.takePersistableUriPermission(
            tree, Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        prefs.edit().putString("wa_tree", tree.toString()).apply()
    }

    /**
     * Yields an empty list when access is missing or the tree can't be opened. Only direct
     * children of the tree are read.
     */
    suspend fun list(): List<StatusFile> = withContext(Dispatchers.IO) {
        if (!hasAccess()) return@withContext emptyList()
        val raw = prefs.getString("wa_tree", null) ?: return@withContext emptyList()
        val uri = Uri.parse(raw) ?: return@withContext emptyList()
        val doc = DocumentFile.fromTreeUri(ctx, uri) ?: return@withContext emptyList()
        doc.listFiles().mapNotNull { f ->
            val m = f.type
            if (m == null || !f.isFile || !(m.startsWith("image/") || m.startsWith("video/"))) null
            else StatusFile(f.uri, f.name ?: "status", m, m.startsWith("video/"), f.lastModified())
        }.sortedByDescending { it.modified }
    }

    /** Copies a status into the public SaveIt folder and records it in the saved history. */
    suspend fun save(status: StatusFile): SavedStatusRecord = withContext(Dispatchers.IO) {
        // Fails before any output exists, so the catch block has nothing to remove.
        if (!MediaDownloader.hasStoragePermission(ctx)) {
            throw IOException("Storage permission is required to save this status.")
        }
        // Strips path parts from the name and adds a random UUID, so "a/b.jpg" becomes
        // "Status_<uuid>_b.jpg" and repeated saves never collide.
        val safeName = "Status_${UUID.randomUUID()}_${status.name.substringAfterLast('/').substringAfterLast('\\')}"
        val resolver = ctx.contentResolver
        // targetUri and legacyFile are set as soon as an output exists, so the catch block can
        // remove a partial copy.
        var targetUri: Uri? = null
        var legacyFile: File? = null
        try {
            val target = resolver.openInputStream(status.uri)?.use { input ->
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    val type = if (status.isVideo) Environment.DIRECTORY_MOVIES
                        else Environment.DIRECTORY_PICTURES
                    val directory = File(Environment.getExternalStoragePublicDirectory(type), "SaveIt")
                    if (!directory.isDirectory && !directory.mkdirs()) {
                        throw IOException("Unable to create the SaveIt folder.")
                    }
                    val output = File(directory, safeName)
                    legacyFile = output
                    val bytes = output.outputStream().use { input.copyTo(it) }
                    if (bytes == 0L) throw IOException("This status file is empty.")
                    // The record keeps a FileProvider content URI under packageName +
                    // ".fileprovider" rather than the raw path.
                    val savedUri = FileProvider.getUriForFile(
                        ctx,
                        "${ctx.packageName}.fileprovider",
                        output,
                    )
                    // Asks the media scanner to index the new file; no completion callback is
                    // used.
                    MediaScannerConnection.scanFile(
                        ctx, arrayOf(output.absolutePath), arrayOf(status.mime), null
                    )
                    bytes to savedUri
                } else {
                    val collection = if (status.isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    val relativePath = if (status.isVideo) Environment.DIRECTORY_MOVIES
                        else Environment.DIRECTORY_PICTURES
                    // IS_PENDING=1 keeps the entry hidden until its bytes are written.
                    // RELATIVE_PATH puts it in Movies/SaveIt or Pictures/SaveIt.
                    val saved = resolver.insert(collection, ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                        put(MediaStore.MediaColumns.MIME_TYPE, status.mime)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath + "/SaveIt")
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }) ?: throw IOException("Unable to create a saved status.")
                    targetUri = saved
                    val bytes = resolver.openOutputStream(saved)?.use { output ->
                        var total = 0L
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Checked once per buffer, so cancellation stops a long copy; the
                            // CancellationException reaches the catch block, which deletes the
                            // pending entry.
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            total += read
                        }
                        total
                    } ?: throw IOException("Unable to write the saved status.")
                    if (bytes == 0L) throw IOException("This status file is empty.")
                    // Clearing IS_PENDING publishes the entry. If no row is updated, check throws
                    // and the entry is deleted.
                    val completed = resolver.update(saved, ContentValues().apply {
                        put(MediaStore.MediaColumns.IS_PENDING, 0)
                    }, null, null)
                    check(completed > 0)
                    bytes to saved
                }
            } ?: throw IOException("This status is no longer accessible. Select its folder again.")
            val (bytes, uri) = target
            // OR with Long.MIN_VALUE sets the sign bit, so every id is negative.
            val record = SavedStatusRecord(
                UUID.randomUUID().mostSignificantBits or Long.MIN_VALUE,
                uri.toString(),
                safeName,
                status.isVideo,
                bytes,
                System.currentTimeMillis(),
            )
            // Read-modify-write on a copy of the set, under a lock shared by all instances, so
            // concurrent saves don't drop each other's records.
            synchronized(historyLock) {
                val records = prefs.getStringSet("saved_statuses", emptySet()).orEmpty().toMutableSet()
                records.add(gson.toJson(record))
                prefs.edit().putStringSet("saved_statuses", records).apply()
            }
            record
        } catch (error: Exception) {
            // Deletes the MediaStore entry and ignores errors from that delete. It also removes
            // the legacy file, then rethrows the original error.
            targetUri?.let { emptyEntry -> runCatching { resolver.delete(emptyEntry, null, null) } }
            legacyFile?.delete()
            throw error
        }
    }

    /**
     * Records that fail to parse are skipped, and no sort order is applied.
     */
    fun saved(): List<SavedStatusRecord> = prefs.getStringSet("saved_statuses", emptySet())
        .orEmpty()
        .mapNotNull { runCatching { gson.fromJson(it, SavedStatusRecord::class.java) }.getOrNull() }

    /**
     * historyLock lives in the companion, so every repository in the process shares it.
     */
    private companion object {
        val historyLock = Any()
    }
}
