/*
 * Shows status media files from a StatusRepository in a two-column grid, where the user can filter
 * them, pick the folder to read, select items, and save or share them. StatusScreen keeps its
 * state in remembered Compose state; several values are held as MutableState objects so that
 * requestSave, save and StatusGridItem can write back to the same slots. A save goes through
 * requestSave, which either saves at once or stores the items in pendingState and asks for the
 * storage permission; the permission callback then passes the stored list to save. Loading and
 * saving run in the screen's coroutine scope and reset their flags in finally blocks.
 * StatusMediaCard draws one tile and loads its metadata off the main thread.
 */
package com.valvovex.app.ui

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.VideoFile
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import com.valvovex.app.data.MediaDownloader
import com.valvovex.app.data.StatusFile
import com.valvovex.app.data.StatusRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun StatusScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Created once per composition and shared by refresh, the folder picker callback, save and
    // every grid item.
    val repo = remember { StatusRepository(context) }
    val scope = rememberCoroutineScope()
    var statusFiles by remember { mutableStateOf<List<StatusFile>>(emptyList()) }
    // Items waiting for the storage permission result
    val pendingState = remember { mutableStateOf<List<StatusFile>>(emptyList()) }
    // Delegated property over pendingState, so this function reads it by value while requestSave
    // receives the holder itself and writes to the same slot.
    var pendingPermission by pendingState
    // Holds one of the literal strings "All", "Photos" or "Videos", set by the filter buttons; the
    // filter at 151 depends on these exact spellings.
    var filter by remember { mutableStateOf("All") }
    var loading by remember { mutableStateOf(false) }
    // Kept as a holder because save, requestSave and the grid items must all flip the same flag
    // that disables the buttons here.
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val playerState = remember { mutableStateOf<StatusFile?>(null) }
    var player by playerState
    // Snapshot list, so tile checkboxes, the action row and the "Save N" count recompose when
    // entries are added or removed; save removes entries by equality as each one succeeds.
    val selected = remember { mutableStateListOf<StatusFile>() }
    // Adds a video-frame decoder so AsyncImage can show a still frame for video statuses as well
    // as images.
    val imageLoader = remember {
        ImageLoader.Builder(context)
            .components { add(VideoFrameDecoder.Factory()) }
            .build()
    }
    // Shuts the loader down when the screen leaves composition; the key is the remembered loader,
    // so this runs once for the screen's lifetime.
    DisposableEffect(imageLoader) { onDispose { imageLoader.shutdown() } }

    // Reloads the list on the scope. The loading guard stops overlapping reloads from the refresh
    // button, the picker callback and the first launch. On success the selection is cleared so it
    // cannot keep items that are no longer listed; on failure only a message is set.
    fun refresh() {
        if (loading) return
        loading = true
        scope.launch {
            try {
                statusFiles = repo.list()
                selected.clear()
            } catch (error: CancellationException) {
                // Cancellation is rethrown so leaving the screen stops the coroutine instead of
                // being reported as a read error by the generic catch below.
                throw error
            } catch (e: Exception) {
                message = "Unable to read statuses. Select the Status folder again."
            } finally {
                // Runs on success, failure and cancellation alike, so the refresh button and the
                // loading row never stay stuck.
                loading = false
            }
        }
    }

    val storagePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = pendingPermission
        // The stored list is copied and then cleared before acting, so a later permission result
        // cannot reuse items from an earlier request.
        pendingPermission = emptyList()
        if (granted) {
            // save itself ignores an empty list and any call made while a save is already running.
            save(scope, savingState, messageState, repo, selected, pending)
        } else {
            message = "Storage permission is needed to save statuses on this Android version."
        }
    }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) try {
            // grant may throw SecurityException; the old message is cleared and the list reloaded
            // only after it succeeds.
            repo.grant(uri)
            message = null
            refresh()
        } catch (e: SecurityException) {
            message = "Folder access was not granted. Please select the Status folder again."
        }
    }
    // Keyed on Unit, so it runs once when the screen enters composition and gives the first load.
    LaunchedEffect(Unit) {
        refresh()
    }
    SaverTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(Modifier.fillMaxSize().statusBarsPadding(), Arrangement.Top) {
                SaverHeader("WhatsApp Status", "Save a status to your library", onBack) {
                    // Disabled while loading or saving, so a reload cannot clear the selection in
                    // the middle of a save.
                    IconButton(onClick = { refresh() }, enabled = !loading && !saving, content = refreshIcon)
                }

                // "All" keeps everything. Otherwise a file is kept when (filter == "Videos")
                // equals its isVideo flag: "Videos" gives true == isVideo, keeping only videos;
                // "Photos" gives false == isVideo, keeping only non-videos. Any other string would
                // act like "Photos".
                val shown = statusFiles.filter { filter == "All" || (filter == "Videos" == it.isVideo) }
                // weight(1f) gives the grid the remaining height so the action row below it stays
                // on screen.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(start = 20.dp, top = 6.dp, end = 20.dp, bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(11.dp),
                    horizontalArrangement = Arrangement.spacedBy(11.dp),
                ) {

                    item(span = { GridItemSpan(2) }, content = welcomeItem)

                    item(span = { GridItemSpan(2) }) {
                        Row(
                            Modifier.fillMaxWidth().padding(top = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each button writes its own label into filter; the active one is
                            // highlighted by comparing filter with that label.
                            listOf("All", "Photos", "Videos").forEach { item ->
                                val active = filter == item
                                Button(
                                    onClick = { filter = item },
                                    modifier = Modifier.weight(1f).heightIn(min = 42.dp),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = if (active) saverAccent() else MaterialTheme.colorScheme.surfaceContainerLow,
                                        contentColor = if (active) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.onSurfaceVariant,
                                    ),
                                    contentPadding = PaddingValues(4.dp),
                                ) {
                                    Text(
                                        item,
                                        fontSize = 12.sp,
                                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                                    )
                                }
                            }
                        }
                    }

                    item(span = { GridItemSpan(2) }) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Recent statuses",
                                Modifier.weight(1f),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            TextButton(
                                onClick = { picker.launch(repo.initialUri()) },
                                enabled = !saving,
                                content = folderButtonText,
                            )
                            TextButton(
                                onClick = { picker.launch(repo.initialUri(true)) },
                                enabled = !saving,
                                content = businessButtonText,
                            )
                        }
                    }

                    // The message row stays until something replaces or clears it: a successful
                    // folder grant, the start of a save, or a new error.
                    message?.let {
                        item(span = { GridItemSpan(2) }) {
                            Text(it, style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    if (loading) {
                        item(span = { GridItemSpan(2) }, content = loadingItem)
                    }

                    // Hidden while loading so the empty placeholder does not flash during a
                    // reload; it also appears when the filter hides every file.
                    if (!loading && shown.isEmpty()) {

                        item(span = { GridItemSpan(2) }) {
                            Surface(shape = RoundedCornerShape(18.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                                Column(Modifier.fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Icon(Icons.Outlined.FolderOpen, null, tint = saverAccent())
                                    Text("No statuses here yet", Modifier.padding(top = 12.dp), fontWeight = FontWeight.SemiBold)
                                    Text(
                                        "View a status in WhatsApp, then choose its .Statuses folder or refresh.",
                                        Modifier.padding(vertical = 12.dp),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    TextButton(onClick = { picker.launch(repo.initialUri()) }, content = chooseFolderButtonText)
                                }
                            }
                        }
                    }

                    // Keyed by the uri string so a tile keeps its remembered state, such as loaded
                    // metadata, across filtering and refreshes; lazy grid keys must be unique, so
                    // two listed files must never share a uri.
                    items(
                        count = shown.size,
                        key = { shown[it].uri.toString() },
                    ) { index ->
                        StatusGridItem(index, shown, imageLoader, selected, context, scope, repo, storagePermission, savingState, messageState, pendingState, playerState)
                    }

                    // The toggle shows whenever any file is listed, but "Select" adds only the
                    // visible files: with "Videos" active it selects just the shown videos, and a
                    // later tap clears everything.
                    if (statusFiles.isNotEmpty()) {

                        item(span = { GridItemSpan(2) }) {
                            TextButton(
                                onClick = {
                                    if (selected.isEmpty()) {
                                        selected.addAll(shown)
                                    } else {
                                        selected.clear()
                                    }
                                },
                                enabled = !saving,
                            ) {
                                Text(
                                    if (selected.isEmpty()) "Select statuses" else "Clear selection",
                                    color = saverAccent(),
                                )
                            }
                        }
                    }

                    item(span = { GridItemSpan(2) }, content = bannerItem)
                }

                // The action row exists only while something is selected, which also guarantees
                // the share code below has at least one uri.
                if (selected.isNotEmpty()) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                        Button(
                            onClick = {
                                requestSave(context, storagePermission, scope, savingState, messageState, repo, selected, pendingState, selected.toList())
                            },
                            enabled = !saving,
                        ) {
                            Text(if (saving) "Saving…" else "Save ${selected.size}")
                        }
                        TextButton(
                            onClick = {
                                try {
                                    // putParcelableArrayListExtra requires an ArrayList, so the
                                    // mapped list is copied into one.
                                    val uris = ArrayList<Uri>(selected.map { it.uri })
                                    // Mixed photo and video selections fall back to a generic type
                                    val mimeType = when {
                                        selected.all { it.isVideo } -> "video/*"
                                        selected.none { it.isVideo } -> "image/*"
                                        else -> "*/*"
                                    }
                                    val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                                    intent.type = mimeType
                                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                                    // The uris are also placed in ClipData because
                                    // FLAG_GRANT_READ_URI_PERMISSION applies to uris in the clip
                                    // data; this lets the chosen app read the content uris.
                                    val clip = ClipData.newUri(context.contentResolver, "Statuses", uris.first())
                                    uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
                                    intent.clipData = clip
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                    context.startActivity(Intent.createChooser(intent, "Share statuses"))
                                } catch (e: Exception) {
                                    // Any failure while building or starting the chooser intent
                                    // ends up here, including having no activity to handle it.
                                    message = "Unable to share the selected statuses."
                                }
                            },
                            enabled = !saving,
                            content = shareButtonText,
                        )
                    }
                }
            }
        }
    }
    // player is set through playerState by the grid items; dismissing the dialog sets it back to
    // null, which removes it.
    player?.let { item -> VideoPlayerDialog(item.name, item.uri) { player = null } }
}

/**
 * Saves at once when MediaDownloader reports the permission is already held. Otherwise it stores a
 * copy of the items in pendingState and launches the WRITE_EXTERNAL_STORAGE request, whose
 * callback in StatusScreen later passes that copy to save.
 */
internal fun requestSave(
    context: Context,
    storagePermission: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    repo: StatusRepository,
    selected: SnapshotStateList<StatusFile>,
    pendingState: MutableState<List<StatusFile>>,
    items: List<StatusFile>,
) {
    var pendingPermission by pendingState
    if (MediaDownloader.hasStoragePermission(context)) {
        save(scope, savingState, messageState, repo, selected, items.toList())
        return
    }
    // Set before launch, because the permission result arrives in a later callback that reads this
    // state.
    pendingPermission = items.toList()
    storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
}

/**
 * Saves the items one by one in the given scope, counting each success and removing it from the
 * selection. It stops at the first failure, so items that were not saved stay selected for a
 * retry. Example: three items where the second fails give "Saved 1 of 3." followed by that error's
 * text.
 */
private fun save(
    scope: CoroutineScope,
    savingState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    repo: StatusRepository,
    selected: SnapshotStateList<StatusFile>,
    items: List<StatusFile>,
) {
    var saving by savingState
    var message by messageState
    // This guard blocks a second concurrent save, and an empty list never sets the saving flag.
    if (saving || items.isEmpty()) return
    saving = true
    // Clears an older message so the result of this save is not shown next to stale text.
    message = null
    scope.launch {
        var saved = 0
        try {
            for (item in items) {
                repo.save(item)
                // The counter goes up only after repo.save returns, so it counts completed items
                // only.
                saved++
                selected.remove(item)
            }
            message = "Saved $saved status(es) to Gallery and History."
        } catch (error: CancellationException) {
            // Cancellation is rethrown, not reported as a partial save; the finally block still
            // resets the flag.
            throw error
        } catch (error: Exception) {
            message = "Saved $saved of ${items.size}. ${error.message ?: "Unable to save the remaining statuses."}"
        } finally {
            saving = false
        }
    }
}

/**
 * Draws one status tile. A tap on the preview calls onSelected in selection mode and onOpen
 * otherwise. The checkbox and the save button are disabled while saving. The owner decides what
 * selecting, opening and saving do.
 */
@Composable
internal fun StatusMediaCard(
    file: StatusFile,
    loader: ImageLoader,
    selecting: Boolean,
    selected: Boolean,
    saving: Boolean,
    onSelected: () -> Unit,
    onOpen: () -> Unit,
    onSave: () -> Unit,
) {
    val context = LocalContext.current
    // Starts as (null, null) and reloads on the IO dispatcher whenever the file's uri or modified
    // value changes. first is added to the label below, and second is shown as a badge on the
    // preview.
    val metadata by produceState<Pair<String?, String?>>(null to null, file.uri, file.modified) {
        value = withContext(Dispatchers.IO) { loadStatusMetadata(context, file) }
    }
    Surface(shape = RoundedCornerShape(15.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Column {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(135.dp)
                    .clickable { if (selecting) onSelected() else onOpen() },
            ) {
                // The type icon is drawn first; the full-size AsyncImage above it covers it once
                // the image or video frame loads.
                Icon(
                    if (file.isVideo) Icons.Outlined.VideoFile else Icons.Outlined.Image,
                    null,
                    Modifier.align(Alignment.Center),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                AsyncImage(
                    model = file.uri,
                    contentDescription = file.name,
                    imageLoader = loader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                if (file.isVideo) {
                    Icon(Icons.Outlined.PlayArrow, null, Modifier.align(Alignment.Center), tint = Color.White)
                }
                // The badge appears only when the loaded metadata has a second value.
                metadata.second?.let {
                    Text(
                        it,
                        Modifier
                            .align(Alignment.BottomStart)
                            .padding(9.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xCC201B2C))
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                    )
                }
                // The checkbox is shown only in selection mode and calls the same onSelected as a
                // tap on the preview.
                if (selecting) {
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { onSelected() },
                        enabled = !saving,
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth().padding(start = 11.dp, end = 3.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // listOfNotNull drops a missing value: a video with no metadata yet shows "Video",
                // and once first loads it shows "Video · " followed by that value.
                val label = listOfNotNull(
                    if (file.isVideo) "Video" else "Photo",
                    metadata.first,
                ).joinToString(" · ")
                Text(
                    label,
                    Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                IconButton(onSave, enabled = !saving) {
                    Icon(Icons.Outlined.Download, "Save ${file.name}", Modifier.size(20.dp), tint = saverAccent())
                }
            }
        }
    }
}
