/*
 * Builds the home screen, where a pasted, copied or shared link is resolved to media and saved,
 * beside shortcuts to the other savers, the recent saves and a banner ad. findMedia runs
 * MediaLinkExtractor on the link and then either holds the result in pendingMedia for a confirm
 * dialog or starts the download at once. startMediaDownload is handed setters for the screen's
 * state, including downloadId, and a non-null downloadId opens DownloadProgressBottomSheet. A
 * failed lookup leaves an error and keeps the link in browserLink for a retry in the browser.
 * Saveable state survives recreation, but isLoading and pendingMedia do not.
 */
package com.valvovex.app.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.decode.VideoFrameDecoder
import com.valvovex.app.MainActivity
import com.valvovex.app.R
import com.valvovex.app.ads.BannerAd
import com.valvovex.app.data.ExtractedMedia
import com.valvovex.app.data.MediaDownloader
import com.valvovex.app.data.MediaLinkExtractor
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * How many recent saves the home row shows before the view-all tile.
 */
private const val RECENT_SAVES = 6

/** WhatsApp and Instagram have their own screens; the others open their site in the browser. */
private val supportedApps = listOf(
    SupportedApp("WhatsApp", "W", Color(0xFF25D366), R.drawable.ic_whatsapp),
    SupportedApp("Instagram", "I", Color(0xFFC13584), R.drawable.ic_instagram),
    SupportedApp("YouTube", "YT", Color(0xFFFF0033), url = "https://m.youtube.com"),
    SupportedApp("Facebook", "f", Color(0xFF1877F2), url = "https://m.facebook.com"),
    SupportedApp("Pinterest", "P", Color(0xFFE60023), url = "https://www.pinterest.com"),
)

/**
 * Every navigation is a callback, so the screen keeps no navigation state; onOpenBrowser takes the
 * address to open.
 */
@Composable
fun HomeScreen(
    onOpenStatusSaver: () -> Unit,
    onOpenInstagram: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenBrowser: (String) -> Unit,
    onOpenTutorial: () -> Unit,
    onOpenPaywall: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenStorySaver: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Read for the reminder_before_download switch each time a lookup succeeds.
    val prefs = remember { context.getSharedPreferences("saveit_prefs", Context.MODE_PRIVATE) }
    var link by rememberSaveable { mutableStateOf("") }
    // error and browserLink are cleared together whenever the link text changes.
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    // The link that yielded no media, offered to the browser.
    var browserLink by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so after recreation it starts false and the button is usable again.
    var isLoading by remember { mutableStateOf(false) }
    // Holds a found media until the user confirms or dismisses it; recreation drops the question.
    var pendingMedia by remember { mutableStateOf<ExtractedMedia?>(null) }
    // Non-null while a download is being followed; it becomes the sheet's resolver, and clearing
    // it closes the sheet.
    var downloadId by rememberSaveable { mutableStateOf<Long?>(null) }
    var downloadFileName by rememberSaveable { mutableStateOf("") }
    var downloadIsVideo by rememberSaveable { mutableStateOf(true) }
    // Handed to RecentItemContent; a non-null value opens VideoPlayerDialog at the bottom of the
    // screen.
    val recentSelection = remember { mutableStateOf<SavedDownload?>(null) }
    val saved = rememberSavedDownloads()
    // VideoFrameDecoder lets Coil draw a frame of a video as its thumbnail; the loader is built on
    // the application context rather than the activity.
    val imageLoader = remember(context) {
        ImageLoader.Builder(context.applicationContext)
            .components { add(VideoFrameDecoder.Factory()) }
            .build()
    }
    // The effect's dispose result is ImageLoaderDisposer, which runs when the screen leaves or the
    // loader changes.
    DisposableEffect(imageLoader) { ImageLoaderDisposer(imageLoader) }

    // A shared or copied link fills the box once, then is used up.
    val sharedUrl = MainActivity.sharedUrlState
    // Keyed on the value, so each new shared link runs once; clearing the static stops a return to
    // this screen from filling the box again.
    LaunchedEffect(sharedUrl) {
        if (!sharedUrl.isNullOrBlank()) {
            link = sharedUrl
            error = null
            browserLink = null
            MainActivity.sharedUrlState = null
        }
    }

    // Each piece of state reaches startMediaDownload as a getter or setter closure, so that
    // function updates this screen's state directly.
    fun start(media: ExtractedMedia) = startMediaDownload(
        scope, { isLoading }, { isLoading = it }, { pendingMedia = it }, context,
        { downloadId = it }, { downloadFileName = it }, { downloadIsVideo = it }, { error = it }, media,
    )

    fun findMedia() {
        // A second tap during a lookup is ignored.
        if (isLoading) return
        // extractUrlFromText pulls the link out of any surrounding text; null means no link was
        // found.
        val url = MainActivity.extractUrlFromText(link)
        browserLink = null
        if (url == null) {
            // A blank box and text without a link get different messages.
            error = if (link.isBlank()) "Paste a video or photo link first." else "No link found. Paste a video or photo link."
            return
        }
        // The box is replaced by the extracted link alone.
        link = url
        error = null
        isLoading = true
        scope.launch {
            try {
                // Runs in the screen's coroutine scope, so leaving the screen cancels the lookup.
                val media = MediaLinkExtractor.extract(url)
                // Cleared before starting, since a start is refused while a lookup is running.
                isLoading = false
                // With the reminder on (the default), the user confirms each download first.
                if (prefs.getBoolean("reminder_before_download", true)) pendingMedia = media else start(media)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled lookup is never shown as an error.
                throw e
            } catch (e: Exception) {
                error = e.message ?: "No downloadable media found."
                // Keeping the failed link in browserLink shows the browser button beneath the
                // error.
                browserLink = url
            } finally {
                // Clears the flag after a failure too; on success it was already cleared above.
                isLoading = false
            }
        }
    }

    // Reached only when hasStoragePermission was false; a grant runs the lookup the tap asked for.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) findMedia() else error = "Storage permission is needed to save on this Android version."
    }

    // The drawer closes in its own coroutine while the action runs at once, without waiting for
    // the animation.
    fun closeDrawerThen(action: () -> Unit): () -> Unit = {
        scope.launch { drawerState.closeDrawer() }
        action()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // The drawer's browser entry opens the browser with an empty address.
                MediaSaverDrawerContent(
                    onOpenHistory = closeDrawerThen(onOpenHistory),
                    onOpenBrowser = closeDrawerThen { onOpenBrowser("") },
                    onOpenTutorial = closeDrawerThen(onOpenTutorial),
                    onOpenPaywall = closeDrawerThen(onOpenPaywall),
                    onOpenPrivacy = closeDrawerThen(onOpenPrivacy),
                    onClose = closeDrawerThen {},
                )
                TextButton(onClick = closeDrawerThen(onOpenSettings), modifier = Modifier.padding(horizontal = 12.dp)) {
                    Text("Open settings full screen", color = Pink)
                }
            }
        },
    ) {
        LazyColumn(
            Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Opens the navigation drawer.
                    IconButton(onClick = { scope.launch { drawerState.open() } }, content = ComposableSingletonsHomeScreen.settingsIcon)
                    Box(Modifier.weight(1f)) { WordMark(MaterialTheme.colorScheme.onBackground, 24.sp) }
                    TextButton(onClick = onOpenPaywall, content = ComposableSingletonsHomeScreen.proTextButtonContent)
                    IconButton(onClick = onOpenHistory, content = ComposableSingletonsHomeScreen.historyIcon)
                }
            }
            item {
                Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        OutlinedTextField(
                            value = link,
                            onValueChange = { link = it; error = null; browserLink = null },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = ComposableSingletonsHomeScreen.pasteHintText,
                            leadingIcon = ComposableSingletonsHomeScreen.linkIcon,
                            trailingIcon = {
                                if (link.isEmpty()) {
                                    // Paste appears only while the box is empty. It reads only the
                                    // first clip item as text, and any failure reading the
                                    // clipboard counts as no text. Only a link found in that text
                                    // fills the box; otherwise an error asks for one.
                                    TextButton(onClick = {
                                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                        val clip = runCatching { clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString() }.getOrNull()
                                        MainActivity.extractUrlFromText(clip)?.let { link = it; error = null } ?: run { error = "Copy a video or photo link first." }
                                    }, content = ComposableSingletonsHomeScreen.pasteButtonText)
                                } else {
                                    // Clears the text together with any error and browser offer.
                                    IconButton(onClick = { link = ""; error = null; browserLink = null }, content = ComposableSingletonsHomeScreen.clearLinkIcon)
                                }
                            },
                            singleLine = true,
                            shape = RoundedCornerShape(15.dp),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            colors = OutlinedTextFieldDefaults.colors(cursorColor = Pink, focusedBorderColor = Pink, unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant),
                        )
                        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                        // Shown only after a lookup failed for this link, and only until the text
                        // is edited.
                        browserLink?.let { url ->
                            Button(
                                onClick = { onOpenBrowser(url) },
                                colors = ButtonDefaults.buttonColors(containerColor = Purple),
                                content = ComposableSingletonsHomeScreen.tryInBrowserText,
                            )
                        }
                        // Disabled while a lookup runs, just as findMedia guards. Without storage
                        // permission, a tap requests write access, and the result callback starts
                        // the lookup.
                        Button(
                            onClick = {
                                if (MediaDownloader.hasStoragePermission(context)) findMedia()
                                else permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !isLoading,
                            shape = RoundedCornerShape(15.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Pink, contentColor = Color.White),
                        ) {
                            if (isLoading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                            else Icon(Icons.Outlined.Download, null)
                            Spacer(Modifier.width(8.dp))
                            Text(if (isLoading) "Finding media…" else "Download", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            item {
                Surface(onClick = onOpenInstagram, shape = RoundedCornerShape(22.dp), color = Color.Transparent) {
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                            .background(Brush.horizontalGradient(listOf(Purple, Pink))).padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(painterResource(R.drawable.ic_instagram), null, Modifier.size(28.dp), tint = Color.White)
                        Column {
                            Text("Instagram Saver", color = Color.White, fontWeight = FontWeight.Bold)
                            Text("Posts, reels and photos", color = Color.White.copy(alpha = 0.86f), fontSize = 12.sp)
                        }
                    }
                }
            }
            item {
                Text("Supported apps", fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each tapped app reaches this lambda, which runs NavigateToAppAction with
                    // onOpenBrowser.
                    supportedAppsBarItemContent(supportedApps, onOpenStatusSaver, onOpenStorySaver) { app ->
                        NavigateToAppAction(onOpenBrowser, app).invoke()
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Recent saves", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    TextButton(onClick = onOpenHistory, content = ComposableSingletonsHomeScreen.libraryButtonContent)
                }
                // At most RECENT_SAVES items, in the order that saved.value lists them.
                val recent = saved.value.items.take(RECENT_SAVES)
                // An empty list shows a loading line while saves load, and an empty-state hint
                // after.
                if (recent.isEmpty()) {
                    Text(
                        if (saved.value.loading) "Loading your saves…" else "Nothing saved yet. Your downloads will appear here.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    val itemContent = RecentItemContent(recent, imageLoader, context, recentSelection)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Keyed by saved id, so items keep their state when the list shifts.
                        items(recent.size, key = { recent[it].id }, contentType = HomeItemContentType(NullContentType, recent)) { index ->
                            with(itemContent) { invoke(index) }
                        }
                        // The last tile opens the full history.
                        item {
                            Surface(onClick = onOpenHistory, shape = RoundedCornerShape(12.dp), content = ComposableSingletonsHomeScreen.viewAllRow)
                        }
                    }
                }
            }
            item { BannerAd(Modifier.padding(top = 4.dp), 90.dp, true) }
        }
    }

    // Download starts the pending media; dismissing or Cancel drops it without downloading.
    pendingMedia?.let { media ->
        AlertDialog(
            onDismissRequest = { pendingMedia = null },
            title = { Text("Save this ${if (media.isVideo) "video" else "photo"}?") },
            text = { Text("The file will be saved to your device.") },
            confirmButton = { TextButton(onClick = { start(media) }) { Text("Download") } },
            dismissButton = { TextButton(onClick = { pendingMedia = null }, content = ComposableSingletonsHomeScreen.cancelButtonText) },
        )
    }
    // Done clears downloadId, which removes the sheet.
    downloadId?.let { id ->
        DownloadProgressBottomSheet(
            resolver = id,
            filename = downloadFileName,
            isVideo = downloadIsVideo,
            onDone = { downloadId = null },
            onNavigateToPaywall = onOpenPaywall,
        )
    }
    // A tapped recent save plays until the dialog is closed, which clears the selection.
    recentSelection.value?.let { VideoPlayerDialog(it.name, it.uri) { recentSelection.value = null } }
}
