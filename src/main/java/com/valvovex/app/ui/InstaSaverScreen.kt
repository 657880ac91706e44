/*
 * Shows a screen for saving Instagram media: the user pastes a link, the link is checked against
 * Instagram hosts, and `MediaLinkExtractor` resolves it to an `ExtractedMedia`. Screen state lives
 * in Compose variables that `findMedia` and `startMediaDownload` read and write only through
 * getter and setter lambdas. When the `reminder_before_download` preference is on (the default),
 * the found media is held in `pendingMedia` and a confirm dialog starts the download. Otherwise
 * the download starts at once. A non-null `downloadId` shows `DownloadProgressBottomSheet` until
 * its `onDone` clears the id. If `MediaDownloader.hasStoragePermission` returns false,
 * `WRITE_EXTERNAL_STORAGE` is requested first, and the search runs only when the user grants it.
 */
package com.valvovex.app.ui

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvovex.app.MainActivity
import com.valvovex.app.R
import com.valvovex.app.ads.BannerAd
import com.valvovex.app.data.ExtractedMedia
import com.valvovex.app.data.MediaDownloader
import com.valvovex.app.data.MediaLinkExtractor
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the link text, the busy flag, the error text, the media waiting for confirmation and the
 * active download, and wires them into the input field, the buttons, the confirm dialog and the
 * progress sheet. The busy flag and the pending media use plain `remember`, so they reset when the
 * activity is recreated. The link, the error and the three download fields use `rememberSaveable`
 * and survive recreation.
 */
@Composable
fun InstaSaverScreen(
    onBack: () -> Unit,
    onHistory: () -> Unit,
    onBrowser: (String) -> Unit,
    onNavigateToPaywall: () -> Unit = {}
) {
    val context = LocalContext.current
    // This scope is tied to this composition, so leaving the screen cancels any extraction or
    // download start still running in it.
    val coroutineScope = rememberCoroutineScope()
    var url by rememberSaveable { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // These preferences are read only for `reminder_before_download`, which decides whether the
    // confirm dialog appears.
    val prefs = remember { context.getSharedPreferences("saveit_prefs", Context.MODE_PRIVATE) }
    var pendingMedia by remember { mutableStateOf<ExtractedMedia?>(null) }
    var downloadId by rememberSaveable { mutableStateOf<Long?>(null) }
    var downloadFileName by rememberSaveable { mutableStateOf("") }
    var downloadIsVideo by rememberSaveable { mutableStateOf(true) }
    // The launcher keeps the search pending while the permission prompt is open. A denial shows an
    // error and starts no search.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Passes the same lambdas as the Find media button. Each getter reads the Compose
            // state when it is called, so `findMedia` sees the current busy flag and link, not the
            // values from when the lambda was created.
            findMedia(
                coroutineScope,
                { isLoading },
                { isLoading = it },
                { url },
                { url = it },
                { errorMessage = it },
                prefs,
                context,
                {
                    pendingMedia = it
                },
                {
                    downloadId = it
                },
                {
                    downloadFileName = it
                },
                {
                    downloadIsVideo = it
                }
            )
        } else {
            errorMessage = "Storage permission is needed to save on this Android version."
        }
    }

    SaverTheme {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
                SaverHeader(
                    title = "Instagram Saver",
                    subtitle = "Posts, reels and photos",
                    onBack = onBack,
                    action = {
                        IconButton(onClick = onHistory) {
                            Icon(Icons.Outlined.Schedule, "Recent saves")
                        }
                    }
                )
                // `weight(1f)` gives this scrolling column all the height left under the header,
                // so only the body scrolls and the header stays in place.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 6.dp, bottom = 20.dp)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Brush.horizontalGradient(listOf(Purple, Pink))).padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Box(
                            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(14.dp)).background(Color.White.copy(alpha = 0.18f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(painterResource(R.drawable.ic_instagram), null, modifier = Modifier.size(25.dp), tint = Color.White)
                        }
                        Text("Save Instagram posts & reels", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        Text("Paste a link to find available photos and videos.", color = Color.White.copy(alpha = 0.86f), fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(14.dp))
                    // Any edit clears the error. The Paste button reads only the first clipboard
                    // item as text, and `runCatching` turns any failure there into null. When
                    // `extractUrlFromText` finds no URL, the button shows an error and leaves the
                    // field unchanged.
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it; errorMessage = null },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Paste an Instagram link") },
                        leadingIcon = { Icon(Icons.Outlined.Link, null) },
                        trailingIcon = {
                            TextButton(onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                                val clip = runCatching { clipboard?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString() }.getOrNull()
                                val clipUrl = MainActivity.extractUrlFromText(clip)
                                if (clipUrl == null) errorMessage = "Copy an Instagram link first." else { url = clipUrl; errorMessage = null }
                            }, enabled = !isLoading) { Text("Paste") }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(13.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                        colors = OutlinedTextFieldDefaults.colors(unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant, focusedBorderColor = saverAccent(true), cursorColor = saverAccent(true))
                    )
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            if (MediaDownloader.hasStoragePermission(context)) {
                                // Runs the search directly when storage access is already
                                // available. Otherwise the launcher's result callback runs it
                                // after the permission is granted.
                                findMedia(
                                    coroutineScope,
                                    { isLoading },
                                    { isLoading = it },
                                    { url },
                                    { url = it },
                                    { errorMessage = it },
                                    prefs,
                                    context,
                                    {
                                        pendingMedia = it
                                    },
                                    {
                                        downloadId = it
                                    },
                                    {
                                        downloadFileName = it
                                    },
                                    {
                                        downloadIsVideo = it
                                    }
                                )
                            } else {
                                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(Brush.horizontalGradient(listOf(Color(0xFF9234CE), Color(0xFFD81183)))).heightIn(min = 48.dp),
                        enabled = !isLoading,
                        shape = RoundedCornerShape(13.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = Color.White, disabledContainerColor = Color.Transparent)
                    ) {
                        // While a search or download start is running, the button is disabled and
                        // shows a small spinner next to its label.
                        if (isLoading) { CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp); Spacer(Modifier.width(8.dp)) }
                        Text(if (isLoading) "Finding media…" else "Find media")
                    }
                    Text("Reels · Videos · Photos", modifier = Modifier.fillMaxWidth().padding(top = 11.dp, bottom = 20.dp), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    // Errors set by either helper or by the Paste button appear here. Typing in
                    // the field clears them.
                    if (errorMessage != null) Text(errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(bottom = 12.dp))
                    // Passes the URL found in the field with no host check. If no URL is found, it
                    // falls back to the Instagram home page.
                    Surface(
                        onClick = { onBrowser(MainActivity.extractUrlFromText(url) ?: "https://www.instagram.com") },
                        shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.background, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                    ) {
                        Text("Open in Browser", modifier = Modifier.padding(16.dp))
                    }
                    Text("How to save", fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 22.dp, bottom = 16.dp))
                    val steps = listOf("Open a post or reel in Instagram.", "Tap Share, then copy its link.", "Paste here and tap Find media.")
                    steps.forEachIndexed { index, step ->
                        Row(modifier = Modifier.padding(bottom = 13.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Box(modifier = Modifier.size(25.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceContainerLow), contentAlignment = Alignment.Center) {
                                Text("${index + 1}", color = saverAccent(true), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            }
                            Text(step, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                    BannerAd(Modifier.padding(top = 4.dp), 90.dp, true)
                }
            }
        }
        // The dialog text says "video" or "photo" from `media.isVideo`. Download hands the
        // captured `media` to `startMediaDownload`, which closes the dialog before the download
        // starts.
        pendingMedia?.let { media ->
            AlertDialog(
                onDismissRequest = { pendingMedia = null },
                title = { Text("Save this ${if (media.isVideo) "video" else "photo"}?") },
                text = { Text("The file will be saved to your device.") },
                confirmButton = {
                    TextButton(onClick = {
                        startMediaDownload(
                            coroutineScope,
                            { isLoading },
                            { isLoading = it },
                            { pendingMedia = it },
                            context,
                            {
                                downloadId = it
                            },
                            {
                                downloadFileName = it
                            },
                            {
                                downloadIsVideo = it
                            },
                            {
                                errorMessage = it
                            },
                            media
                        )
                    }) { Text("Download") }
                },
                dismissButton = { TextButton(onClick = { pendingMedia = null }) { Text("Cancel") } }
            )
        }
        // The id is given to the sheet as `resolver`. The sheet stays visible until its `onDone`
        // sets the id back to null.
        downloadId?.let { id ->
            DownloadProgressBottomSheet(
                resolver = id,
                filename = downloadFileName,
                isVideo = downloadIsVideo,
                onDone = { downloadId = null },
                onNavigateToPaywall = onNavigateToPaywall
            )
        }
    }
}

/**
 * Checks and normalizes the link, then runs extraction in a coroutine. Depending on the reminder
 * preference, it either queues the media for confirmation or starts the download directly. It
 * reports all outcomes through the setters and has no return value.
 */
private fun findMedia(
    scope: CoroutineScope,
    getBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    getUrl: () -> String,
    setUrl: (String) -> Unit,
    setError: (String?) -> Unit,
    prefs: SharedPreferences,
    context: Context,
    setPending: (ExtractedMedia?) -> Unit,
    setDownloadId: (Long?) -> Unit,
    setFileName: (String) -> Unit,
    setIsVideo: (Boolean) -> Unit
) {
    // A second tap while a search or download start is already running does nothing. This keeps
    // two extractions from running at the same time.
    if (getBusy()) return
    val validUrl = MainActivity.extractUrlFromText(getUrl())
    val host = validUrl?.let(Uri::parse)?.host?.lowercase(Locale.ROOT)
    if (validUrl == null || host == null || !(host == "instagram.com" || host.endsWith(".instagram.com") || host == "instagr.am")) {
        setError("Paste a valid Instagram post or reel link.")
        return
    }
    // The field is replaced with the URL that `extractUrlFromText` returned, so any surrounding
    // shared text is dropped. Busy is set before the coroutine starts, so the button is disabled
    // straight away.
    setUrl(validUrl); setError(null); setBusy(true)
    // If `extract` throws, the exception goes to the catch blocks below. The `finally` block
    // clears busy in every case, including cancellation.
    scope.launch {
        try {
            val media = MediaLinkExtractor.extract(validUrl)
            // With the reminder setting on, the user confirms in a dialog before the download starts
            if (prefs.getBoolean("reminder_before_download", true)) setPending(media)
            else {
                // Skips the dialog and starts the download with the application context. The
                // download id, file name and video flag are set one after another from the same
                // media, and the progress sheet reads them together.
                setDownloadId(MediaLinkExtractor.startDownload(context.applicationContext, media)); setFileName(media.suggestedFileName); setIsVideo(media.isVideo)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, not shown as an error, so leaving the screen ends the
            // coroutine quietly.
            throw e
        } catch (e: Exception) {
            // Shows the exception's own message when it has one. Only a null message falls back to
            // the generic hint about the browser.
            setError(e.message ?: "No downloadable media found. Try opening the link in Browser.")
        } finally { setBusy(false) }
    }
}

/**
 * Starts the download for media the user has confirmed in the dialog. It uses the same busy guard
 * and error reporting as `findMedia`, but it does no link checks.
 */
internal fun startMediaDownload(
    scope: CoroutineScope,
    getBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setPending: (ExtractedMedia?) -> Unit,
    context: Context,
    setDownloadId: (Long) -> Unit,
    setFileName: (String) -> Unit,
    setIsVideo: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    media: ExtractedMedia
) {
    // Ignores the press if an operation is already running, so a double tap cannot start two
    // downloads.
    if (getBusy()) return
    // Clearing the pending media first closes the dialog before the coroutine runs. Setting busy
    // disables Find media until `startDownload` returns or fails.
    setPending(null); setBusy(true)
    scope.launch {
        try {
            // The id comes from `startDownload`. Setting it shows the progress sheet, and the file
            // name and video flag then fill in the sheet's details.
            setDownloadId(MediaLinkExtractor.startDownload(context.applicationContext, media)); setFileName(media.suggestedFileName); setIsVideo(media.isVideo)
        }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { setError(e.message ?: "Unable to start download.") }
        finally { setBusy(false) }
    }
}
