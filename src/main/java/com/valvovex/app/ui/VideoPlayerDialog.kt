/*
 * Shows VideoPlayerScreen in a dialog; both a dismiss request and the screen's back action call
 * onDismiss, and the Uri is passed as its string form.
 */
package com.valvovex.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

@Composable
fun VideoPlayerDialog(
    fileName: String,
    videoUri: Uri,
    onDismiss: () -> Unit
) {
    // Turning off usePlatformDefaultWidth lets the player go past the platform's default dialog
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        VideoPlayerScreen(
            fileName = fileName,
            videoUri = videoUri.toString(),
            onBack = onDismiss
        )
    }
}
