/*
 * Queues background media downloads through WorkManager and keeps a SharedPreferences index from
 * negative local ids to the WorkManager request id, file name, source, pause flag and saved-file
 * record. enqueue writes that index and schedules the worker. active and state read the index back
 * and merge it with WorkManager's work info and its "bytes", "total" and "stage" progress values
 * into DownloadManager status codes. record ties a finished work id back to its local id and
 * stores the saved-file record that state and saved read. Id allocation and record lookups run
 * under one lock.
 */
package com.valvovex.app.data

import android.app.DownloadManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.workDataOf
import com.google.gson.Gson
import java.util.UUID
import java.util.concurrent.TimeUnit

object YouTubeDownloads {
    private val lock = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("youtube_downloads", Context.MODE_PRIVATE)

    /** Local ids count down from -1, staying apart from Android DownloadManager's positive ids. */
    fun enqueue(context: Context, source: String, filename: String): Long {
        // Only links matched by one of the five link checks are accepted. YouTube links are made
        // canonical, Instagram, Pinterest and Facebook links are normalized with the raw text as
        // fallback, and Vidmate links pass unchanged.
        val safeSource = when {
            YouTubeLink.matches(source) -> YouTubeLink.canonical(source)
            InstagramLink.matches(source) -> LinkInput.normalizeWebUrl(source) ?: source
            PinterestLink.matches(source) -> LinkInput.normalizeWebUrl(source) ?: source
            FacebookLink.matches(source) -> LinkInput.normalizeWebUrl(source) ?: source
            VidmateLink.matches(source) -> source
            else -> throw MediaExtractionException(MediaFailure.INVALID_URL, "Unsupported background download link.")
        }
        // The request needs a connected network, retries with exponential backoff from 30 seconds,
        // and carries the tag that active filters on.
        val request = OneTimeWorkRequestBuilder<YouTubeDownloadWorker>()
            .setInputData(workDataOf("source" to safeSource, "filename" to filename))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("saveit_youtube")
            .build()
        // The lock makes reading and decrementing "next" one step, so two enqueues never share an
        // id; from a stored -2 the next id is -3. The checked commit throws before any work is
        // scheduled if the write fails.
        val localId = synchronized(lock) {
            val preferences = prefs(context)
            val next = preferences.getLong("next", 0) - 1
            check(
                preferences.edit()
                    .putLong("next", next)
                    .putString("work_$next", request.id.toString())
                    .putString("filename_$next", filename)
                    .putString("source_$next", safeSource)
                    .commit(),
            )
            next
        }
        // The get() blocks the calling thread until WorkManager has accepted the request.
        WorkManager.getInstance(context).enqueue(request).result.get()
        return localId
    }

    fun active(context: Context): List<YouTubeActiveDownload> {
        val all = prefs(context).all
        // Builds a reverse map from WorkManager id to local id. Keys without a numeric suffix and
        // values that are not valid UUID strings are skipped.
        val workIndex = all.mapNotNull { (key, value) ->
            key.takeIf { it.startsWith("work_") }?.removePrefix("work_")?.toLongOrNull()?.let {
                val raw = value as? String ?: return@mapNotNull null
                it to (runCatching { UUID.fromString(raw) }.getOrNull() ?: return@mapNotNull null)
            }
        }.associate { (localId, workId) -> workId to localId }
        // Maps each local id to its stored file name; a missing name falls back to "YouTube video"
        // below.
        val names = all.mapNotNull { (key, value) ->
            key.takeIf { it.startsWith("filename_") }?.removePrefix("filename_")?.toLongOrNull()?.let {
                it to (value as? String ?: return@mapNotNull null)
            }
        }.toMap()
        val query = WorkQuery.Builder.fromStates(
            listOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED),
        ).addTags(listOf("saveit_youtube")).build()
        // Only unfinished work carrying the enqueue tag is listed, and work whose id is not in the
        // index is dropped.
        return WorkManager.getInstance(context).getWorkInfos(query).get()
            .filter {
                it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING ||
                    it.state == WorkInfo.State.BLOCKED
            }
            .mapNotNull { info ->
                val localId = workIndex[info.id] ?: return@mapNotNull null
                // The pause flag only changes the reported status and stage; nothing in this
                // object stops the WorkManager request.
                val paused = prefs(context).getBoolean("paused_$localId", false)
                val status = when {
                    paused -> DownloadManager.STATUS_PAUSED
                    info.state == WorkInfo.State.RUNNING -> DownloadManager.STATUS_RUNNING
                    else -> DownloadManager.STATUS_PENDING
                }
                YouTubeActiveDownload(
                    localId,
                    names[localId] ?: "YouTube video",
                    YouTubeDownloadState(
                        status = status,
                        downloaded = info.progress.getLong("bytes", 0),
                        total = info.progress.getLong("total", -1),
                        stage = if (paused) "Paused · tap Resume to continue"
                        else info.progress.getString("stage") ?: "Waiting for network or download slot",
                    ),
                )
            }
    }

    fun state(context: Context, id: Long): YouTubeDownloadState {
        val preferenceKey = "work_$id"
        // An id with no index entry yields an error state, while a work id that WorkManager no
        // longer knows yields the default pending state.
        val workId = prefs(context).getString(preferenceKey, null) ?: return YouTubeDownloadState(error = "Download is unavailable.")
        val info = WorkManager.getInstance(context).getWorkInfoById(UUID.fromString(workId)).get()
            ?: return YouTubeDownloadState()
        val record = saved(context).firstOrNull { it.id == id }
        return when (info.state) {
            // A succeeded download reports the record's byte count as both downloaded and total,
            // so progress reads as full. Without a saved record the result is an error.
            WorkInfo.State.SUCCEEDED -> record?.let { YouTubeDownloadState(DownloadManager.STATUS_SUCCESSFUL, it.bytes, it.bytes, Uri.parse(it.uri), stage = "Saved to Downloads") }
                ?: YouTubeDownloadState(error = "Saved file is unavailable.")
            WorkInfo.State.FAILED -> YouTubeDownloadState(error = info.outputData.getString("error") ?: "YouTube download failed.")
            WorkInfo.State.CANCELLED -> YouTubeDownloadState(error = "Download cancelled.")
            else -> YouTubeDownloadState(
                if (info.state == WorkInfo.State.RUNNING) DownloadManager.STATUS_RUNNING else DownloadManager.STATUS_PENDING,
                info.progress.getLong("bytes", 0),
                info.progress.getLong("total", -1),
                stage = info.progress.getString("stage") ?: "Waiting for network or retry",
            )
        }
    }

    fun cancel(context: Context, id: Long) {
        // Cancels the work if one is indexed and clears the pause flag; the other index entries
        // for this id stay.
        prefs(context).getString("work_$id", null)?.let { WorkManager.getInstance(context).cancelWorkById(UUID.fromString(it)) }
        prefs(context).edit().remove("paused_$id").apply()
    }

    /**
     * Pause and resume only set or clear the flag that active reads, and a failed commit throws.
     */
    fun pause(context: Context, id: Long) = check(prefs(context).edit().putBoolean("paused_$id", true).commit())
    fun resume(context: Context, id: Long) = check(prefs(context).edit().remove("paused_$id").commit())

    internal fun record(context: Context, work: UUID, uri: Uri, name: String, bytes: Long) {
        synchronized(lock) {
            val preferences = prefs(context)
            // Finds the local id by scanning for the work_ entry whose value is this work id;
            // first throws NoSuchElementException when none matches.
            val id = preferences.all.entries.first { it.key.startsWith("work_") && it.value == work.toString() }.key.removePrefix("work_").toLong()
            check(preferences.edit().putString(
                "saved_$id",
                Gson().toJson(SavedStatusRecord(id, uri.toString(), name, true, bytes, System.currentTimeMillis())),
            ).commit())
        }
    }

    /**
     * Entries that fail to parse as SavedStatusRecord are skipped instead of failing the whole
     * list.
     */
    fun saved(context: Context): List<SavedStatusRecord> = prefs(context).all
        .filterKeys { it.startsWith("saved_") }
        .values
        .mapNotNull { runCatching { Gson().fromJson(it as String, SavedStatusRecord::class.java) }.getOrNull() }
}
