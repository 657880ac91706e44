/*
 * Shows an in-app browser built on a WebView, with an address field, a Download button and, on
 * Instagram hosts, a button that hands the page to the Instagram app. Downloads started by the
 * page and by the button both go through requestDownload, which either calls download at once or
 * stores the target and asks for storage permission, resuming in the launcher callback. download
 * can snapshot the rendered page, tries media URLs found there, falls back to the target, starts
 * the download and opens a progress sheet. Screen state lives in Compose MutableState objects
 * passed by reference to the top-level functions, and the checking flag keeps lookups from
 * overlapping.
 */
package com.valvovex.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.valvovex.app.data.LinkInput
import com.valvovex.app.data.MediaDownloader
import com.valvovex.app.data.MediaLinkExtractor
import com.valvovex.app.data.MediaRequestContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * Used as the request user agent only when the WebView's own user agent can't be read.
 */
private const val DEFAULT_USER_AGENT = MediaDownloader.USER_AGENT

@Composable
fun BrowserScreen(
    initialUrl: String = "",
    onBack: () -> Unit,
    onNavigateToPaywall:(()->Unit)={}
) {
    val context = LocalContext.current
    // Keyed on initialUrl, so a new argument re-normalizes it; an empty or unparseable value opens
    // Google instead.
    val startUrl = remember(initialUrl) { LinkInput.normalizeWebUrl(initialUrl) ?: "https://www.google.com" }
    // url tracks the page actually shown and is written by BrowserWebViewClient, while input below
    // holds what the user types; both are kept as state objects so the client can write them
    // directly.
    val urlState = rememberSaveable { mutableStateOf(startUrl) }
    var url by urlState
    val inputState = rememberSaveable { mutableStateOf(startUrl) }
    var input by inputState
    // Held with remember, not rememberSaveable: the factory sets it and onRelease clears it, so a
    // null value means no live view.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // True while a media lookup runs; it disables Open and Download and makes download and
    // requestDownload return early.
    val checking = remember { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    // The download id, file name, media kind and sheet flag are saveable, so the progress sheet
    // comes back with the same download after recreation.
    val downloadId = rememberSaveable { mutableStateOf<Long?>(null) }
    val fileName = rememberSaveable { mutableStateOf("") }
    val isVideo = rememberSaveable { mutableStateOf(true) }
    val sheetVisible = rememberSaveable { mutableStateOf(false) }
    // Holds a target and its usePage flag while the permission prompt is open, for the launcher
    // callback to resume.
    val pendingUrl = remember { mutableStateOf<String?>(null) }
    val pendingUsePage = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val isInstagram = remember(url) {
        val host = url.toHttpUrlOrNull()?.host
        host == "instagram.com" || host?.endsWith(".instagram.com") == true || host == "instagr.am"
    }

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val pending = pendingUrl.value
        // A grant with no pending target does nothing; a denial only sets the error. The pending
        // target is cleared in both cases.
        if (granted && pending != null) {
            download(scope, checking, error, webView, url, context, downloadId, fileName, isVideo, sheetVisible, pending, pendingUsePage.value)
        } else if (!granted) error.value = "Storage permission is needed to save downloads on this Android version."
        pendingUrl.value = null
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding()) {
        SaverHeader("Browser", "Browse and save media", onBack) { Row(verticalAlignment = Alignment.CenterVertically) { TextButton(onClick = onNavigateToPaywall) { Text("Upgrade") } } }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(input, { input = it }, Modifier.weight(1f), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), shape = RoundedCornerShape(14.dp), colors = OutlinedTextFieldDefaults.colors(cursorColor = Pink, focusedBorderColor = Pink, unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant), placeholder = { Text("https://…") }, leadingIcon = { Icon(Icons.Outlined.Language, null) })
            // The field is trimmed and normalized before loading; url itself isn't set here but
            // follows the page through the WebViewClient.
            TextButton(onClick = { val normalized = LinkInput.normalizeWebUrl(input.trim()); if (normalized == null) error.value = "Enter a valid website URL." else { error.value = null; webView.value?.loadUrl(normalized) } }, enabled = !checking.value) { Text("Open") }
        }
        AndroidView(factory = { ctx ->
            WebView(ctx).apply {
                // Cookies, including third-party ones, are accepted so CookieManager can later
                // supply them to media requests through MediaRequestContext.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                CookieManager.getInstance().setAcceptCookie(true)
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                // Keeps the address field in sync with the page actually shown, and hands intent://
                // and instagram: links to the Instagram app.
                webViewClient = BrowserWebViewClient(urlState, inputState, context)
                // Downloads the page triggers itself pass the offered URL as target with
                // fromButton left false, so no page snapshot is taken for them.
                setDownloadListener { downloadUrl, _, _, _, _ -> requestDownload(context, launcher, checking, scope, pendingUrl, webView, url, downloadId, fileName, isVideo, sheetVisible, error, pendingUsePage, downloadUrl) }
                // The reference is stored before loading, so the Open button and download can
                // reach the view once the first page starts.
                webView.value = this; loadUrl(url)
            }
        }, Modifier.weight(1f).fillMaxWidth().padding(12.dp,0.dp).clip(RoundedCornerShape(18.dp,18.dp,0.dp,0.dp)), onRelease = { it.setDownloadListener(null); it.stopLoading(); it.destroy(); webView.value=null })
        Surface(Modifier.fillMaxWidth().padding(16.dp,10.dp), shape=RoundedCornerShape(20.dp), color=MaterialTheme.colorScheme.surfaceContainerLow) {
            Column(Modifier.padding(13.dp), verticalArrangement=Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.CenterVertically) {
                    Box(Modifier.size(38.dp).clip(RoundedCornerShape(12.dp)).background(Pink.copy(alpha=0.1f)), contentAlignment=Alignment.Center) { Icon(Icons.Outlined.Movie, null, tint=Pink) }
                    Column(Modifier.weight(1f)) {
                        Text("Save from this page", fontSize=13.sp, fontWeight=FontWeight.Bold)
                        Text("SaveIt will look for available media.", color=MaterialTheme.colorScheme.onSurfaceVariant, fontSize=10.sp)
                    }
                }
                error.value?.let { Text(it, color=MaterialTheme.colorScheme.error, style=MaterialTheme.typography.bodySmall) }
                // Uses the current page as target with fromButton = true, the only path where
                // download snapshots the rendered page.
                Button(onClick = { requestDownload(context, launcher, checking, scope, pendingUrl, webView, url, downloadId, fileName, isVideo, sheetVisible, error, pendingUsePage, url, fromButton = true) }, modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp), enabled = !checking.value, shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Pink, contentColor = Color.White)) {
                    if (checking.value) CircularProgressIndicator(Modifier.size(17.dp), color=Color.White, strokeWidth=2.dp) else Icon(Icons.Outlined.Download,null); Spacer(Modifier.width(8.dp)); Text(if(checking.value)"Finding media…" else "Download", fontWeight=FontWeight.Bold)
                }
                if (isInstagram) Button(onClick = { openInstagramApp(context, url, error, webView) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), shape = RoundedCornerShape(14.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF6257E8), contentColor = Color.White), elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp)) { Icon(Icons.Outlined.Movie,null); Text("Open in Instagram") }
            }
        }
    }
    // With the sheet flag set but no download id, the composable returns here and draws no sheet;
    // onDone hides it.
    if(sheetVisible.value){DownloadProgressBottomSheet(downloadId.value ?: return, fileName.value, isVideo.value, onDone={sheetVisible.value=false}, onNavigateToPaywall=onNavigateToPaywall)}
}

/**
 * Falls back to the Instagram home page when url doesn't normalize; if the app can't be launched,
 * the error is shown and the same target loads in the WebView instead.
 */
private fun openInstagramApp(context: Context, url: String, error: MutableState<String?>, webView: MutableState<WebView?>) {
    val target = LinkInput.normalizeWebUrl(url) ?: "https://www.instagram.com/"
    if (!launchInstagram(context, target)) { error.value = "Instagram app is not installed. You can continue in the browser."; runCatching { webView.value?.loadUrl(target) } }
}

private fun download(
    scope: CoroutineScope, checking: MutableState<Boolean>, error: MutableState<String?>, webView: MutableState<WebView?>, pageUrl: String, context: Context, downloadId: MutableState<Long?>, fileName: MutableState<String>, isVideo: MutableState<Boolean>, sheetVisible: MutableState<Boolean>, target: String, usePage: Boolean
) {
    // Re-checked here as well as in requestDownload, since the permission callback calls this
    // directly.
    if (checking.value) return
    checking.value = true; error.value = null
    val view = webView.value
    // Read before the coroutine starts; with no view it is null and DEFAULT_USER_AGENT is used.
    val userAgent = view?.settings?.userAgentString
    scope.launch { try {
        // The snapshot gets at most 5 seconds; on timeout, with usePage false or with no view,
        // html stays null, candidates stay empty and only the target is extracted.
        val rendered = if (usePage && view != null) withTimeoutOrNull(5_000) { webViewSnapshot(view) } else null
        // A snapshot that isn't valid JSON is treated like no snapshot.
        val json = rendered?.let { runCatching { JSONObject(it) }.getOrNull() }
        val html = json?.optString("html")?.takeIf { it.isNotBlank() }
        val candidates = buildList { json?.optJSONArray("videoUrls")?.let { a -> for(i in 0 until a.length()) a.optString(i).takeIf { it.startsWith("https://",true)||it.startsWith("http://",true) }?.let(::add) } }.distinct().take(6)
        // Cookies are looked up by a lambda, so each request URL gets the cookies CookieManager
        // holds for it when it is made.
        val requestContext = MediaRequestContext(userAgent ?: DEFAULT_USER_AGENT, pageUrl, { CookieManager.getInstance().getCookie(it) })
        // Media URLs found on the page come first; one that fails just moves on to the next
        val info = candidates.firstNotNullOfOrNull { candidate -> try { MediaLinkExtractor.extract(candidate, requestContext) } catch (e: CancellationException) { throw e } catch (e: Exception) { null } } ?: MediaLinkExtractor.extract(target, requestContext, html)
        // The application context is passed so the download doesn't depend on this screen's
        // context; the sheet is shown only after the id and file details are set.
        downloadId.value = MediaLinkExtractor.startDownload(context.applicationContext, info); fileName.value = info.suggestedFileName; isVideo.value = info.isVideo; sheetVisible.value = true
    }catch(e:CancellationException){throw e}catch(e:Exception){error.value=e.message?:"Unable to start download."}finally{checking.value=false} }
}

/**
 * target is the URL to extract; fromButton is passed on as download's usePage flag.
 */
private fun requestDownload(context: Context, launcher: ManagedActivityResultLauncher<String,Boolean>, checking: MutableState<Boolean>, scope: CoroutineScope, pendingUrl: MutableState<String?>, webView: MutableState<WebView?>, pageUrl: String, downloadId: MutableState<Long?>, fileName: MutableState<String>, isVideo: MutableState<Boolean>, sheetVisible: MutableState<Boolean>, error: MutableState<String?>, pendingUsePage: MutableState<Boolean>, target: String, fromButton: Boolean = false) {
    if (checking.value) return
    if (MediaDownloader.hasStoragePermission(context)) download(scope, checking, error, webView, pageUrl, context, downloadId, fileName, isVideo, sheetVisible, target, fromButton)
    else { pendingUrl.value = target; pendingUsePage.value = fromButton; launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
}

/**
 * First tries to open destinationUrl inside the Instagram package, then falls back to the app's
 * launch intent; a null or invalid URL skips straight to the fallback. Returns true only when
 * startActivity returned without throwing, and any exception gives false.
 */
internal fun launchInstagram(context: Context, destinationUrl: String?): Boolean {
    LinkInput.normalizeWebUrl(destinationUrl.orEmpty())?.let { direct ->
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(direct)).setPackage("com.instagram.android")
        // The direct intent is started only if the package manager resolves an activity for it, so
        // a missing app or a URL it doesn't handle falls through.
        val canHandle = runCatching { context.packageManager.resolveActivity(intent, 0) != null }.getOrDefault(false)
        if (canHandle && runCatching { context.startActivity(intent); true }.getOrDefault(false)) return true
    }
    return runCatching { context.packageManager.getLaunchIntentForPackage("com.instagram.android")?.let { context.startActivity(it); true } ?: false }.getOrDefault(false)
}
