/*
 * Click handler for one status: videos go to the shared playing state, and any other file goes to
 * an external viewer through an ACTION_VIEW intent, with a failure reported through message.
 */
package com.valvovex.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.valvovex.app.data.StatusFile

internal class OpenStatusAction(
    private val status: StatusFile,
    private val context: Context,
    private val playing: MutableState<StatusFile?>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (status.isVideo) {
            playing.value = status
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(status.uri, status.mime)
            // Lets the receiving app read the uri without holding storage access of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(intent)
        } catch (e: Exception) {
            message.value = "No image viewer is available."
        }
    }
}
