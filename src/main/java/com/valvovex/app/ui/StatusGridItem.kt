/*
 * Renders one cell of the status grid. It reads the status at index, derives the saving,
 * selection-mode and checked flags from shared state, and gives StatusMediaCard three remembered
 * click actions for toggling selection, saving and opening. Because it reads saving.value and the
 * snapshot list here, a change to either recomposes the cell.
 */
package com.valvovex.app.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import coil.ImageLoader
import com.valvovex.app.data.StatusFile
import com.valvovex.app.data.StatusRepository
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyGridItemScope.StatusGridItem(
    index: Int,
    items: List<StatusFile>,
    loader: ImageLoader,
    selected: SnapshotStateList<StatusFile>,
    context: Context,
    scope: CoroutineScope,
    repository: StatusRepository,
    storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    saving: MutableState<Boolean>,
    message: MutableState<String?>,
    pending: MutableState<List<StatusFile>>,
    playing: MutableState<StatusFile?>
) {
    val status = items[index]
    val isSaving = saving.value
    // Any selected item puts every cell into selecting mode, and an empty list turns that mode off
    // for all cells.
    val selectionMode = selected.isNotEmpty()
    val isChecked = selected.contains(status)
    // remember, keyed on these inputs, reuses one action instance across recompositions until one
    // of its keys changes.
    val toggle = remember(status) { ToggleStatusSelection(selected, status) }
    val saveAction = remember(context, scope, repository, storagePermission, status) {
        RequestSaveAction(
            status,
            context,
            storagePermission,
            scope,
            saving,
            message,
            repository,
            selected,
            pending
        )
    }
    val openAction = remember(status, context) {
        OpenStatusAction(status, context, playing, message)
    }

    StatusMediaCard(
        file = status,
        loader = loader,
        saving = isSaving,
        selecting = selectionMode,
        selected = isChecked,
        onSelected = toggle,
        onSave = saveAction,
        onOpen = openAction
    )
}
