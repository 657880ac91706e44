/*
 * Shows the saved photos and videos on the device as a searchable, filterable grid, grouped into
 * date sections with the newest first. HistoryScreen reads the download list from
 * rememberSavedDownloads and, on each recomposition, derives a filtered list and date groups from
 * it. It lays these out as a header, date rows and media cards, followed by either a footer or an
 * empty or error message. Every HistoryMediaCard shares one Coil ImageLoader that has a video
 * frame decoder, so video thumbnails come from a frame of the file. Tapping a card goes through
 * openDownload, which sends videos to an in-app player dialog through the playingVideo state and
 * opens images in an external viewer.
 */
package com.valvovex.app.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.*
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.decode.VideoFrameDecoder
import coil.request.ImageRequest
import coil.request.videoFrameMillis
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val downloadsState = rememberSavedDownloads()
    // filter holds one of "All", "Videos" or "Photos". It and query are kept with
    // rememberSaveable, so they survive configuration changes, while playingVideo uses plain
    // remember and is lost when the screen is recreated.
    var filter by rememberSaveable { mutableStateOf("All") }
    var query by rememberSaveable { mutableStateOf("") }
    var playingVideo by remember { mutableStateOf<SavedDownload?>(null) }
    // The loader is keyed on context and built from the application context so it does not hold
    // the screen's context; the DisposableEffect below shuts it down when the screen leaves
    // composition or the key changes.
    val imageLoader = remember(context) {
        val appContext = context.applicationContext
        ImageLoader.Builder(appContext)
            .components { add(VideoFrameDecoder.Factory()) }
            .build()
    }
    DisposableEffect(imageLoader) { onDispose(imageLoader::shutdown) }
    val allDownloads = downloadsState.value.items
    // "All" passes every item; otherwise (filter == "Videos") == isVideo matches by type, so
    // "Photos" yields false and keeps only items whose isVideo is false. The query is trimmed, and
    // an empty or blank query matches every name because contains("") is true.
    val filtered = allDownloads.filter {
        (filter == "All" || (filter == "Videos") == it.isVideo) &&
            it.name.contains(query.trim(), ignoreCase = true)
    }
    // today and zone are read on each recomposition, so the date labels follow the device clock
    // and time zone.
    val today = LocalDate.now()
    val zone = ZoneId.systemDefault()
    // Saves without a valid timestamp are grouped under a null date, which sorts last.
    val grouped = filtered.groupBy {
        // Converting epoch millis in the device zone means a save at 23:30 and one at 00:30 land
        // in different date groups.
        it.savedAt.takeIf { v -> v > 0 }?.let { value ->
            Instant.ofEpochMilli(value).atZone(zone).toLocalDate()
        }
    }.toSortedMap(compareByDescending { it })
    // Adaptive(148.dp) fits as many columns as allow at least 148dp each. For example, a 360dp
    // width minus 40dp of padding leaves 320dp, and (320 + 14) / (148 + 14) rounds down to 2
    // columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(148.dp),
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // Spanning maxLineSpan makes the header take a full row above the columns, whatever the
        // column count is.
        item("header", span = { GridItemSpan(maxLineSpan) }) {
            Column {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(AppIcons.Back, null) }
                    Box(
                        modifier = Modifier.size(28.dp).clip(RoundedCornerShape(9.dp)).background(BrandGradient),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Outlined.Download, null, Modifier.size(19.dp), tint = Color.White) }
                    Text("Saveit", Modifier.padding(start = 8.dp), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(
                        "ON THIS DEVICE",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 9.sp,
                        letterSpacing = 0.8.sp
                    )
                }
                Row(Modifier.padding(top = 20.dp), verticalAlignment = Alignment.Bottom) {
                    Text("Library", fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.8).sp)
                    Text(".", color = Pink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                }
                Text(
                    "Your saved photos and videos, together.",
                    Modifier.padding(top = 5.dp, bottom = 14.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    placeholder = { Text("Search your library") },
                    leadingIcon = { Icon(AppIcons.Search, null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) IconButton({ query = "" }) { Icon(AppIcons.Close, null) }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(15.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        cursorColor = Pink,
                        focusedBorderColor = Pink,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
                    )
                )
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .padding(5.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Counts come from allDownloads rather than filtered, so the number on each
                    // tab ignores the search query.
                    listOf("All", "Videos", "Photos").forEach { option ->
                        val count = allDownloads.count { option == "All" || (option == "Videos") == it.isVideo }
                        val selected = filter == option
                        Box(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                                .background(if (selected) MaterialTheme.colorScheme.surface else Color.Transparent)
                                .selectable(
                                    selected = selected,
                                    role = Role.Tab,
                                    onClick = { filter = option }
                                )
                                .heightIn(min = 44.dp)
                                .padding(horizontal = 4.dp, vertical = 10.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "$option  $count",
                                color = if (selected) Pink else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
        // While loading, only this full-width item appears, because the content and empty branches
        // below both require loading to be false.
        if (downloadsState.value.loading) {
            item("loading", span = { GridItemSpan(maxLineSpan) }, content = ComposableSingletons.HistoryScreenLambdas.loadingItem)
        }

        // This branch and the one at 196 exclude each other. Content shows only when loading has
        // finished, there is no error and at least one item matches; otherwise, once loading is
        // done, the empty or error block shows.
        if (!downloadsState.value.loading && downloadsState.value.error == null && filtered.isNotEmpty()) {
            grouped.forEach { (date, items) ->
                item("date-$date", span = { GridItemSpan(maxLineSpan) }) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(historyDateLabel(date, today), style = MaterialTheme.typography.titleSmall)
                        Text(
                            "${items.size} ${if (items.size == 1) "file" else "files"}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                // Item keys use each download's id, so ids must be unique across the whole grid
                // because Compose lazy layouts reject duplicate keys. Date row keys become
                // "date-null" for the undated group.
                items(items.size, key = { index -> "media-${items[index].id}" }) { index ->
                    HistoryMediaCard(items[index], imageLoader) {
                        // The setter lambda lets openDownload show a video in the dialog at the
                        // bottom of the screen instead of launching another app.
                        openDownload(context, { playingVideo = it }, items[index])
                    }
                }
            }
            item("footer", span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    "Loaded most recent saves first. Scroll for more.",
                    Modifier.fillMaxWidth().padding(vertical = 18.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Center
                )
            }
        }

        if (!downloadsState.value.loading && (downloadsState.value.error != null || filtered.isEmpty())) {
            item("empty", span = { GridItemSpan(maxLineSpan) }) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 48.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The Photos filter shows the image icon; All and Videos show the video
                    // library icon.
                    Icon(if (filter == "Photos") Icons.Outlined.Image else Icons.Outlined.VideoLibrary, null, Modifier.size(42.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        when {
                            // An error takes priority over the filter-specific messages, and the
                            // error text itself replaces the default hint below.
                            downloadsState.value.error != null -> "Couldn't load your library"
                            filter == "Videos" -> "No saved videos yet"
                            filter == "Photos" -> "No saved photos yet"
                            else -> "Your collection starts here"
                        },
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        downloadsState.value.error ?: "Files you save will appear here.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The button, hidden on error, calls onBack to return to the previous screen.
                    if (downloadsState.value.error == null) TextButton(onBack) { Text("Save from Instagram") }
                }
            }
        }
    }
    // The dialog shows whenever playingVideo is non-null, and its dismiss callback clears the
    // state to close it.
    playingVideo?.let { VideoPlayerDialog(it.name, it.uri) { playingVideo = null } }
}

/**
 * Null is matched first, which lets the else branch call format on a non-null date. A date two
 * days before today falls through to the localized medium format.
 */
private fun historyDateLabel(date: LocalDate?, today: LocalDate): String = when (date) {
    null -> "Earlier saves"
    today -> "Today"
    today.minusDays(1) -> "Yesterday"
    else -> date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
}

internal fun openDownload(context: Context, onPlayVideo: (SavedDownload) -> Unit, download: SavedDownload) {
    if (download.isVideo) return onPlayVideo(download)
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(download.uri, "image/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
    } catch (_: Exception) {
        Toast.makeText(context, "Unable to open this image", Toast.LENGTH_LONG).show()
    }
}

@Composable
internal fun HistoryMediaCard(download: SavedDownload, imageLoader: ImageLoader, onClick: () -> Unit) {
    // loadFailed is keyed on the uri, so it resets for a new file. Once it is true, AsyncImage is
    // removed and the placeholder icon beneath stays visible.
    var loadFailed by remember(download.uri) { mutableStateOf(false) }
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The duration is computed on the IO dispatcher for videos only and restarts when the uri or
    // type changes. It stays null for photos and until computed, and the badge then reads "Video".
    val duration by produceState<String?>(null, download.uri, download.isVideo) {
        if (download.isVideo) value = withContext(Dispatchers.IO) { historyMediaCardDuration(appContext, download) }
    }
    // The request is rebuilt only when the uri or type changes. For videos, videoFrameMillis(0)
    // asks VideoFrameDecoder for the frame at time zero, and crossfade fades the image in once
    // loaded.
    val model = remember(download.uri, download.isVideo) {
        ImageRequest.Builder(context.applicationContext)
            .data(download.uri)
            .apply { if (download.isVideo) videoFrameMillis(0) }
            .crossfade(true)
            .build()
    }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1.17f)
                .background(MaterialTheme.colorScheme.surfaceContainerHigh),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder icon is drawn first, so a loaded image drawn over it with
            // fillMaxSize covers it.
            Icon(
                if (download.isVideo) Icons.Outlined.VideoLibrary else Icons.Outlined.Image,
                contentDescription = null,
                Modifier.align(Alignment.Center).size(32.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (!loadFailed) {
                AsyncImage(
                    model = model,
                    contentDescription = null,
                    imageLoader = imageLoader,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                    onError = { loadFailed = true }
                )
            }
            // The badge sits in the bottom-left corner on a 72% opaque black background, so white
            // text stays readable over any thumbnail.
            Row(
                Modifier.align(Alignment.BottomStart).padding(9.dp)
                    .clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(.72f))
                    .padding(horizontal = 7.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(3.dp)
            ) {
                Icon(if (download.isVideo) Icons.Outlined.PlayArrow else Icons.Outlined.Image, null, Modifier.size(12.dp), tint = Color.White)
                Text(if (download.isVideo) duration ?: "Video" else "Photo", color = Color.White, fontSize = 11.sp)
            }
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            // The title drops the last extension: "clip.mp4" becomes "clip", and a name with no
            // dot stays whole.
            Text(
                download.name.substringBeforeLast('.', download.name),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Only an extension of 2 to 5 letters or digits is shown. "clip.mp4" gives "MP4";
                // a name without a dot gives "", which fails the length check and falls back to
                // "VIDEO" or "IMAGE".
                val extension = download.name.substringAfterLast('.', "")
                    .takeIf { it.length in 2..5 && it.all(Char::isLetterOrDigit) }
                Text(
                    extension?.uppercase() ?: if (download.isVideo) "VIDEO" else "IMAGE",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
                // sizeLabel is shown as given, with no formatting here.
                Text(
                    download.sizeLabel,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
