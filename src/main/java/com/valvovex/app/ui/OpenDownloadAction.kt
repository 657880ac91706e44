package com.valvovex.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState

/** Tap on a recent save: videos are selected for playback, images open in an external viewer. */
internal class OpenDownloadAction(
  private val item: SavedDownload,
  private val ctx: Context,
  private val recentSelection: MutableState<SavedDownload?>,
) : () -> Unit {
  override fun invoke() {
    if (item.isVideo) {
      recentSelection.value = item
    } else {
      try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW).apply {
          setDataAndType(item.uri, "image/*")
          // Lets the viewer read this content URI without holding storage permission itself.
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
      } catch (_: Exception) {
        Toast.makeText(ctx, "Unable to open this image", Toast.LENGTH_LONG).show()
      }
    }
  }
}
