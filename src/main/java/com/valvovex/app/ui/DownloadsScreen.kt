/*
 * Shows a downloads screen where the user pastes a media link, starts a download and watches the
 * downloads that are still running. A tap on the button goes to startDownload, which checks the
 * text with MainActivity.extractUrlFromText and then hands the link to MediaLinkExtractor in a
 * coroutine. Meanwhile rememberActiveDownloads calls readActiveDownloads once a second. It merges
 * the system DownloadManager rows with YouTubeDownloads.active into one list of ActiveDownloadRow
 * values. Each row's id sign decides which backend gets the pause, resume or stop: a negative id
 * goes to YouTubeDownloads, any other id goes to DownloadManager.
 */
package com.valvovex.app.ui

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvovex.app.MainActivity
import com.valvovex.app.data.MediaLinkExtractor
import com.valvovex.app.data.YouTubeDownloads
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CoroutineScope

@Composable
fun DownloadsScreen(onBack: () -> Unit) {
    // The application context, not the Activity, is what the polling loop and the launched
    // download coroutine capture, so neither keeps a reference to the screen's Activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // Prefill with a copied media link, but never auto-download on app open.
    val linkInput = rememberSaveable { mutableStateOf(readClipboardLink(context)) }
    // Unlike the link and the error, this flag uses plain remember. It starts again as false when
    // the screen is recreated.
    val extracting = remember { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    // Starts as an empty list, so the empty-state card shows until the first query returns.
    val activeDownloads = rememberActiveDownloads(context)

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(horizontal = 18.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
            Column(Modifier.weight(1f)) {
                Text("Downloads", fontWeight = FontWeight.Bold, fontSize = 25.sp)
                Text(
                    "Your downloads keep running in the background",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // Link box + download button.
        Card(
            Modifier.fillMaxWidth().padding(bottom = 16.dp),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            // The error line appears only while error holds a message. Editing the field clears
            // it, so the message stays only until the next keystroke.
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(
                    value = linkInput.value,
                    onValueChange = { linkInput.value = it; error.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Paste media link from Reel/Post/Story/TV") },
                    leadingIcon = { Icon(Icons.Filled.Link, contentDescription = null, tint = Pink) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                    singleLine = true,
                    shape = RoundedCornerShape(15.dp),
                )
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // The button is disabled while extracting is true, and startDownload also returns
                // early in that case. Together they keep a second tap from starting the same link
                // twice.
                Button(
                    onClick = { startDownload(scope, extracting, linkInput, error, context) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !extracting.value,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Pink),
                ) {
                    // The spinner and the "Checking link…" label come from the same extracting
                    // flag. They flip back together when startDownload's finally block resets it.
                    if (extracting.value) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onPrimary)
                    } else {
                        Icon(Icons.Outlined.Download, contentDescription = null)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(if (extracting.value) "Checking link…" else "Download")
                }
            }
        }

        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("In progress", fontWeight = FontWeight.Bold, fontSize = 18.sp)
            Spacer(Modifier.weight(1f))
            // The count is the merged list size, so it includes DownloadManager and
            // YouTubeDownloads rows alike.
            if (activeDownloads.value.isNotEmpty()) {
                Text("${activeDownloads.value.size} active", color = Pink, style = MaterialTheme.typography.labelLarge)
            }
        }

        if (activeDownloads.value.isEmpty()) {
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
            ) {
                Column(Modifier.padding(16.dp)) {
                    Text("No files downloading now", fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Start a download above — progress shows right here.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // weight(1f) gives the list whatever height is left below the header, so only the list
            // scrolls.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // LazyColumn keys must be unique within the list. Rows from both sources share
                // this one id space, told apart only by the sign check below.
                items(activeDownloads.value, key = { it.id }) { row ->
                    ActiveDownloadCard(
                        row = row,
                        onPauseResume = {
                            if (row.id < 0L) {
                                // The toggle reads the status from the latest poll. A tap just
                                // after a state change may act on a value up to a second old.
                                if (row.status == DownloadManager.STATUS_PAUSED) {
                                    YouTubeDownloads.resume(context, row.id)
                                    Toast.makeText(context, "Download resumed", Toast.LENGTH_SHORT).show()
                                } else {
                                    YouTubeDownloads.pause(context, row.id)
                                    Toast.makeText(context, "Download paused", Toast.LENGTH_SHORT).show()
                                }
                            }
                        },
                        onCancel = {
                            if (row.id < 0L) {
                                // Negative ids belong to YouTubeDownloads. Other ids are removed
                                // through the system DownloadManager, which stops the download and
                                // drops its entry.
                                YouTubeDownloads.cancel(context, row.id)
                            } else {
                                (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(row.id)
                            }
                            Toast.makeText(context, "Download stopped", Toast.LENGTH_SHORT).show()
                        },
                    )
                }
            }
        }
    }
}

/**
 * Draws one download with a title, a status line, a pause or resume button for YouTubeDownloads
 * rows only, a stop button, and a progress bar. When the total size is unknown, the bar becomes
 * indeterminate.
 */
@Composable
internal fun ActiveDownloadCard(row: ActiveDownloadRow, onPauseResume: () -> Unit, onCancel: () -> Unit) {
    // Keeps only the text after the last slash. For example, "media/clip.mp4" becomes "clip.mp4",
    // while "media/" becomes blank and falls back to "Media download".
    val title = row.name.substringAfterLast('/').ifBlank { "Media download" }
    // The first configured locale formats the sizes. Locale.ROOT is used only if that list gives
    // null.
    val locale = LocalConfiguration.current.locales[0] ?: Locale.ROOT
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Download, contentDescription = null, tint = Pink)
                Column(Modifier.weight(1f).padding(start = 10.dp)) {
                    Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A non-null stage, which only the YouTubeDownloads mapping sets, replaces the
                    // status wording. Otherwise any status other than paused or pending reads as
                    // "Downloading".
                    val statusText = row.stage ?: when (row.status) {
                        DownloadManager.STATUS_PAUSED -> "Paused · waiting to resume"
                        DownloadManager.STATUS_PENDING -> "Waiting to start"
                        else -> "Downloading"
                    }
                    Text(statusText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // DownloadManager rows get no pause button. Only the negative-id rows have pause
                // and resume handlers on the caller's side.
                if (row.id < 0L) {
                    IconButton(onClick = onPauseResume) {
                        Icon(
                            imageVector = if (row.status == DownloadManager.STATUS_PAUSED) Icons.Outlined.PlayArrow else Icons.Outlined.Pause,
                            contentDescription = if (row.status == DownloadManager.STATUS_PAUSED) "Resume download" else "Pause download",
                        )
                    }
                }
                IconButton(onClick = onCancel) {
                    Icon(Icons.Outlined.Close, contentDescription = "Stop download")
                }
            }
            // DownloadManager reports an unknown total as a value below 1, so any total of 0 or
            // less falls through to the indeterminate bar instead of dividing by it.
            if (row.total > 0L) {
                // Coercing keeps the fraction in range if downloaded ever exceeds total. For
                // example, 2,500,000 of 10,000,000 bytes gives 0.25, while 12,000,000 of
                // 10,000,000 is held at 1.0.
                LinearProgressIndicator({ (row.downloaded.toFloat() / row.total).coerceIn(0f, 1f) }, Modifier.fillMaxWidth(), color = Pink)
                // Sizes use decimal megabytes (1,000,000 bytes), so 2,500,000 of 10,000,000 bytes
                // reads "2.5 / 10.0 MB".
                Text(
                    String.format(locale, "%.1f / %.1f MB", row.downloaded / 1_000_000.0, row.total / 1_000_000.0),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = Pink)
            }
        }
    }
}

/** Polls the active downloads every second. */
@Composable
private fun rememberActiveDownloads(context: Context): State<List<ActiveDownloadRow>> =
    produceState(initialValue = emptyList<ActiveDownloadRow>(), context) {
        // produceState cancels this loop when the screen leaves composition or the context key
        // changes. The delay is where that cancellation takes effect between polls.
        while (true) {
            // The cursor query and the YouTubeDownloads lookup run on the IO dispatcher. Assigning
            // value then triggers recomposition with the new list.
            value = withContext(Dispatchers.IO) { readActiveDownloads(context) }
            delay(1000)
        }
    }

/**
 * Checks the link text, marks the screen busy, and resolves and starts the download in the
 * composition's coroutine scope. The link field is cleared only on success, and any other failure
 * is shown as the error message.
 */
private fun startDownload(
    scope: CoroutineScope,
    extracting: MutableState<Boolean>,
    linkInput: MutableState<String>,
    error: MutableState<String?>,
    context: Context,
) {
    // A guard against re-entry, matching the disabled button, in case a click arrives before
    // recomposition.
    if (extracting.value) return
    val link = MainActivity.extractUrlFromText(linkInput.value)
    // An empty or link-free text yields null here and sets an error. Neither the flag nor the
    // coroutine is touched in that case.
    if (link == null) {
        error.value = "Paste a valid video or media link first."
        return
    }
    // The flag is set before launch so the button disables in the same frame as the tap, not after
    // the coroutine starts.
    extracting.value = true
    error.value = null
    scope.launch {
        try {
            val media = MediaLinkExtractor.extract(link)
            MediaLinkExtractor.startDownload(context, media)
            linkInput.value = ""
            Toast.makeText(context, "Download started in background", Toast.LENGTH_SHORT).show()
        } catch (e: CancellationException) {
            // Cancellation must propagate when the scope ends, for example when the screen is
            // left. Otherwise the generic catch below would swallow it and show it as a download
            // error.
            throw e
        } catch (e: Exception) {
            // Uses the exception's own message when it has one, so whatever text
            // MediaLinkExtractor throws reaches the user directly.
            error.value = e.message ?: "Unable to start this download."
        } finally {
            // Runs on success, failure and cancellation alike, so the button never stays stuck in
            // its checking state.
            extracting.value = false
        }
    }
}

/**
 * Reads the first clipboard item as text and keeps only the link found in it. It returns an empty
 * string when the clipboard is missing, empty, unreadable or holds no link.
 */
private fun readClipboardLink(context: Context): String {
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // runCatching turns any exception thrown while reading the clipboard into null. Only item 0 is
    // read, even if the clip holds more.
    val text = runCatching { manager?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString() }
        .getOrNull()
    return MainActivity.extractUrlFromText(text).orEmpty()
}

/**
 * Builds the merged list. DownloadManager rows come first, then YouTubeDownloads rows, and it
 * returns an empty list when neither has anything active.
 */
internal fun readActiveDownloads(context: Context): List<ActiveDownloadRow> {
    val result = mutableListOf<ActiveDownloadRow>()
    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // The status filter is a bitmask, so OR-ing the three statuses selects rows in any of them. A
    // null cursor skips straight to the YouTubeDownloads rows, and use closes the cursor
    // afterwards.
    manager.query(DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PENDING or DownloadManager.STATUS_PAUSED))?.use { cursor ->
        val idIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
        // getColumnIndexOrThrow throws if the column is absent, so a cursor without these columns
        // aborts the whole read rather than yielding partial rows.
        val titleIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE)
        val statusIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
        val doneIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
        val totalIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
        // One row is added per cursor entry. A null title becomes "Media download", and the card
        // shows the same fallback for blank names.
        while (cursor.moveToNext()) {
            result += ActiveDownloadRow(
                id = cursor.getLong(idIndex),
                name = cursor.getString(titleIndex) ?: "Media download",
                status = cursor.getInt(statusIndex),
                downloaded = cursor.getLong(doneIndex),
                total = cursor.getLong(totalIndex),
            )
        }
    }
    // These rows carry the stage text that DownloadManager rows lack, and their ids are the ones
    // the screen treats as negative.
    result += YouTubeDownloads.active(context).map { download ->
        ActiveDownloadRow(
            id = download.id,
            name = download.fileName,
            status = download.state.status,
            downloaded = download.state.downloaded,
            total = download.state.total,
            stage = download.state.stage,
        )
    }
    return result
}
