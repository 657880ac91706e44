/*
 * Renders a scrollable settings list whose rows either call caller-supplied navigation callbacks,
 * toggle two flags stored in SharedPreferences, show and clear the cache size, or open a feedback
 * dialog. Compose state holds the two switch values, the cache-size text, a clearing flag and
 * whether the dialog is open. The cache size is computed once on the IO dispatcher when the
 * composable enters composition. A clear tap hands the shared size and clearing states to
 * clearCacheAndReport, which deletes, re-measures, updates both states and shows a toast.
 * SettingsEntry lays out every row, and the two internal cache helpers do the file work.
 */
package com.valvovex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.Feedback
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Policy
import androidx.compose.material.icons.outlined.School
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings: the app's places, dark mode, the reminder before each download, the cache and
 * feedback. Full screen on the settings route (isSheet), or inside the home screen's drawer.
 */
@Composable
fun MediaSaverDrawerContent(
    onOpenHistory: () -> Unit,
    onOpenBrowser: () -> Unit,
    onOpenTutorial: () -> Unit,
    onOpenPaywall: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onClose: () -> Unit,
    isSheet: Boolean = false,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on ctx so the preferences object is fetched again only if the context changes.
    val prefs = remember(ctx) { ctx.getSharedPreferences("saveit_prefs", Context.MODE_PRIVATE) }
    // Read once when first composed; later writes from elsewhere are not picked up while this
    // stays composed.
    var darkMode by remember { mutableStateOf(prefs.getBoolean("night_mode", false)) }
    var reminder by remember { mutableStateOf(prefs.getBoolean("reminder_before_download", true)) }
    // The placeholder stays until the LaunchedEffect below replaces it with the measured size.
    val cacheSizeText = remember { mutableStateOf("…") }
    // True from the tap until clearCacheAndReport finishes, so repeated taps cannot start
    // overlapping clears.
    val clearing = remember { mutableStateOf(false) }
    var feedbackOpen by remember { mutableStateOf(false) }
    // The Unit key runs this once per entry into composition, and the directory walk is moved off
    // the main thread.
    LaunchedEffect(Unit) { cacheSizeText.value = withContext(Dispatchers.IO) { calculateCacheSize(ctx) } }

    // As a sheet it fills the screen with its own background and clears the status bar; in the
    // drawer only the width is filled, so the height follows the content.
    Column(
        (if (isSheet) Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).statusBarsPadding() else Modifier.fillMaxWidth())
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
    ) {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = MediaSaverDrawerContentSingletons.backIcon)
            Text("Settings", fontFamily = Sora, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }
        SettingsEntry(Icons.Outlined.History, "Library", onClick = onOpenHistory)
        SettingsEntry(Icons.Outlined.Language, "Browser", onClick = onOpenBrowser)
        SettingsEntry(Icons.Outlined.School, "How to use SaveIt", onClick = onOpenTutorial)
        SettingsEntry(Icons.Outlined.WorkspacePremium, "Saveit Pro", onClick = onOpenPaywall)
        SettingsEntry(Icons.Outlined.Policy, "Privacy & terms", onClick = onOpenPrivacy)
        HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
        // The state is flipped first and the new value is then written with apply, which saves
        // asynchronously, so the shown and stored values agree.
        SettingsEntry(Icons.Outlined.DarkMode, "Dark mode", onClick = { darkMode = !darkMode; prefs.edit().putBoolean("night_mode", darkMode).apply() }) {
            // With onCheckedChange null the switch only displays the value, and taps go through
            // the row's onClick.
            Switch(darkMode, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Pink))
        }
        SettingsEntry(Icons.Outlined.NotificationsActive, "Reminder before download", onClick = { reminder = !reminder; prefs.edit().putBoolean("reminder_before_download", reminder).apply() }) {
            Switch(reminder, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Pink))
        }
        // The measured size is shown as the row's second line.
        SettingsEntry(Icons.Outlined.DeleteSweep, "Clear cache", cacheSizeText.value, onClick = {
            if (!clearing.value) {
                clearing.value = true
                // The flag is set before launching, so a second tap in the same frame is already
                // rejected.
                scope.launch { clearCacheAndReport(ctx, cacheSizeText, clearing) }
            }
        })
        SettingsEntry(Icons.Outlined.Feedback, "Feedback", onClick = { feedbackOpen = true })
    }

    // Drawn outside the Column, so the dialog is independent of the list's scroll.
    if (feedbackOpen) {
        AlertDialog(
            onDismissRequest = { feedbackOpen = false },
            title = MediaSaverDrawerContentSingletons.feedbackTitle,
            text = MediaSaverDrawerContentSingletons.feedbackText,
            confirmButton = {
                TextButton(onClick = {
                    feedbackOpen = false
                    // The user's mail app picks the address; only the subject is filled in.
                    val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_SUBJECT, "SaveIt feedback")
                    runCatching { ctx.startActivity(mail) }
                        .onFailure { Toast.makeText(ctx, "No email app is available.", Toast.LENGTH_SHORT).show() }
                }, content = MediaSaverDrawerContentSingletons.sendEmailText)
            },
            dismissButton = { TextButton(onClick = { feedbackOpen = false }, content = MediaSaverDrawerContentSingletons.cancelText) },
        )
    }
}

@Composable
private fun SettingsEntry(
    icon: ImageVector,
    title: String,
    detail: String? = null,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit = {},
) {
    // Padding comes after clickable, so the whole padded row is the touch target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 22.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // The weight takes all spare width, pushing the trailing content to the row's end.
        Column(Modifier.weight(1f).padding(start = 16.dp)) {
            Text(title, fontSize = 15.sp)
            // The second line is drawn only when detail is non-null.
            detail?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
        }
        trailing()
    }
}

/** The size of everything in the app's cache folder. */
internal fun calculateCacheSize(ctx: Context): String {
    // Walks subfolders too and sums only file lengths; an empty cache folder gives 0.
    val bytes = ctx.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
    // Decimal units: 2_500_000 bytes gives "2.5 MB", while 999_999 gives "999 KB" because of
    // integer division, and 500 bytes gives "0 KB".
    return if (bytes >= 1_000_000) "%.1f MB".format(Locale.getDefault(), bytes / 1_000_000.0) else "${bytes / 1_000} KB"
}

/** Empties the app's cache folder; true when everything in it was removed. */
internal fun clearCacheDir(ctx: Context): Boolean =
    ctx.cacheDir.listFiles().orEmpty().map { it.deleteRecursively() }.all { it }

/**
 * Runs in the composable's scope, so the state writes and the toast happen on that scope's thread,
 * while the file work moves to IO.
 */
private suspend fun clearCacheAndReport(
    ctx: Context,
    cacheSizeText: MutableState<String>,
    clearing: MutableState<Boolean>
) {
    // clearCacheDir maps every entry before all(), so each deletion is tried even after one fails;
    // a null or empty listing yields true.
    val cleared = withContext(Dispatchers.IO) { clearCacheDir(ctx) }
    // Refresh the displayed size after clearing
    val freshSize = withContext(Dispatchers.IO) { calculateCacheSize(ctx) }
    cacheSizeText.value = freshSize
    Toast.makeText(ctx, if (cleared) "Cache cleared" else "Some cache files could not be removed", Toast.LENGTH_SHORT).show()
    // Reset last, so a new clear can start only once the fresh size is shown.
    clearing.value = false
}
