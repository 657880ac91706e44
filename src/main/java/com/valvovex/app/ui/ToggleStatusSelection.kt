/*
 * Click handler that moves one status in or out of the shared selection list, so this toggle never
 * adds the same status twice.
 */
package com.valvovex.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.valvovex.app.data.StatusFile

internal class ToggleStatusSelection(
    private val selected: SnapshotStateList<StatusFile>,
    private val status: StatusFile
) : () -> Unit {
    override fun invoke() {
        if (selected.contains(status)) {
            selected.remove(status)
            return
        }
        selected.add(status)
    }
}
