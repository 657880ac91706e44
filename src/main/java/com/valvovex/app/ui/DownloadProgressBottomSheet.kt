/*
 * Shows a bottom sheet that polls one download through readDownloadSnapshot until it succeeds or
 * reports an error. It draws the title, progress bar and actions from each DownloadSnapshot. A
 * worker stage, when present, replaces the DownloadManager status text. Completion triggers the
 * download-finished interstitial and offers share, play and done; play opens VideoPlayerDialog on
 * top of the sheet. Every way of closing the sheet calls onDone.
 */
package com.valvovex.app.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvovex.app.SaveItApp
import com.valvovex.app.ads.Ads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Follows one started download (DownloadManager id, or a worker id below 0) until it ends. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadProgressBottomSheet(
    resolver: Long,
    filename: String,
    isVideo: Boolean,
    onDone: () -> Unit,
    onNavigateToPaywall: () -> Unit = {},
) {
    val context = LocalContext.current
    // Created once per context and handed to readDownloadSnapshot on every poll.
    val manager = remember(context) { context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager }
    // Read about once a second until the download has succeeded or failed.
    val snapshot by produceState(DownloadSnapshot(), resolver) {
        while (true) {
            // Each read runs on the IO dispatcher, off the main thread.
            value = withContext(Dispatchers.IO) { readDownloadSnapshot(context, manager, resolver, isVideo) }
            // Polling stops on success or on any error text; every other status, paused included,
            // keeps it running.
            if (value.status == DownloadManager.STATUS_SUCCESSFUL || value.error != null) break
            delay(1_000)
        }
    }
    // A success that also carries an error still counts as failed, so the title, bar and buttons
    // agree.
    val complete = snapshot.status == DownloadManager.STATUS_SUCCESSFUL && snapshot.error == null
    var playing by remember { mutableStateOf(false) }
    // Keyed on complete: the first run sees false and does nothing, and the change to true runs it
    // once more.
    LaunchedEffect(complete) {
        // Ads come only at this natural break, after a download has completed.
        val activity = context.billingActivity()
        // Skipped when no billing activity is found from this context, or when the application is
        // not SaveItApp.
        if (complete && activity != null) (context.applicationContext as? SaveItApp)?.interstitials?.onDownloadFinished(activity)
    }

    ModalBottomSheet(onDismissRequest = onDone) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 22.dp).navigationBarsPadding(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when {
                        snapshot.error != null -> "Download failed"
                        complete -> "Download complete"
                        else -> "Downloading"
                    },
                    Modifier.weight(1f),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = onDone, content = DownloadProgressBottomSheetSingletons.closeIcon)
            }
            Text(filename, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
            when {
                complete -> LinearProgressIndicator({ 1f }, Modifier.fillMaxWidth(), color = Pink)
                snapshot.error != null -> Unit
                // e.g. 512 of 2048 bytes fills a quarter of the bar; the clamp holds it full if
                // more arrives than announced, and a total of 0 or less falls through to the
                // indeterminate bar.
                snapshot.total > 0 -> LinearProgressIndicator(
                    { (snapshot.downloaded.toFloat() / snapshot.total).coerceIn(0f, 1f) },
                    Modifier.fillMaxWidth(),
                    color = Pink,
                )
                else -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = Pink)
            }
            // A stage reported by the worker wins over the DownloadManager status.
            val statusText = snapshot.stage ?: when (snapshot.status) {
                DownloadManager.STATUS_PENDING -> "Waiting to start"
                DownloadManager.STATUS_PAUSED -> "Paused"
                DownloadManager.STATUS_SUCCESSFUL -> "Saved to Downloads"
                else -> "Downloading"
            }
            if (snapshot.error == null) {
                Text(statusText, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            snapshot.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            val uri = snapshot.videoUri
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Share and play need the saved file's uri, so a success without one shows no
                // actions.
                if (complete && uri != null) {
                    // The read-uri grant lets the chosen app open the content uri it is sent.
                    OutlinedButton(onClick = {
                        val share = Intent(Intent.ACTION_SEND)
                            .setType(if (isVideo) "video/*" else "image/*")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(Intent.createChooser(share, "Share"))
                    }, content = DownloadProgressBottomSheetSingletons.shareButtonContent)
                    if (isVideo) TextButton(onClick = { playing = true }) { Text("Play") }
                    Button(
                        onClick = onDone,
                        colors = ButtonDefaults.buttonColors(containerColor = Pink),
                        content = DownloadProgressBottomSheetSingletons.doneText,
                    )
                } else if (snapshot.error != null) {
                    TextButton(onClick = onDone, content = DownloadProgressBottomSheetSingletons.closeText)
                }
            }
            // The upsell stays visible for as long as ads are on.
            if (!Ads.adsRemoved) {
                TextButton(onClick = onNavigateToPaywall) { Text("Remove ads with Saveit Pro", color = Pink) }
            }
        }
    }
    val uri = snapshot.videoUri
    // Drawn outside the sheet so the player sits on top of it; closing the player only clears
    // playing.
    if (playing && uri != null) VideoPlayerDialog(filename, uri) { playing = false }
}
