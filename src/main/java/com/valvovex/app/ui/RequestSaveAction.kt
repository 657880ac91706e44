/*
 * Save handler for a single status card that holds the shared save state, so it can later be
 * invoked with no arguments.
 */
package com.valvovex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvovex.app.data.StatusFile
import com.valvovex.app.data.StatusRepository
import kotlinx.coroutines.CoroutineScope

internal class RequestSaveAction(
    private val status: StatusFile,
    private val context: Context,
    private val storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val repository: StatusRepository,
    private val selected: SnapshotStateList<StatusFile>,
    private val pending: MutableState<List<StatusFile>>
) : () -> Unit {
    /**
     * Wraps this status in a one-element list because requestSave takes a list of files, and
     * passes the other arguments through unchanged.
     */
    override fun invoke() = requestSave(
        context,
        storagePermission,
        scope,
        saving,
        message,
        repository,
        selected,
        pending,
        listOf(status)
    )
}
