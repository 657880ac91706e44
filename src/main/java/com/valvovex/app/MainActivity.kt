package com.valvovex.app

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.valvovex.app.data.LinkInput
import com.valvovex.app.ui.AppNav
import com.valvovex.app.ui.theme.SaveitTheme

class MainActivity : ComponentActivity() {

    /**
     * Last URL taken from the clipboard, so the same clip is not offered again on every focus
     * change; it is held only in memory, so it resets when the activity is recreated.
     */
    private var lastClipboardUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermissionIfNeeded()
        // A null Bundle means a fresh start, so the launch intent is handled; on recreation that
        // intent was already handled, so only the saved pending URL is restored.
        if (savedInstanceState == null) {
            handleSharedIntent(intent)
        } else {
            sharedUrlState = savedInstanceState.getString(STATE_PENDING_SHARED_URL)
        }
        enableEdgeToEdge()
        setContent {
            val prefs = remember {
                getSharedPreferences("saveit_prefs", MODE_PRIVATE)
            }
            val darkMode = remember {
                mutableStateOf(prefs.getBoolean("night_mode", false))
            }
            // Follow night mode changes made elsewhere in the app.
            DisposableEffect(prefs) {
                val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                    if (key == "night_mode") {
                        darkMode.value = prefs.getBoolean("night_mode", false)
                    }
                }
                prefs.registerOnSharedPreferenceChangeListener(listener)
                onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
            }
            SaveitTheme(darkMode.value) {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Remembered so AppNav receives the same lambda across recompositions.
                    val exitApp = remember(this@MainActivity) { { finish() } }
                    AppNav(onExitApp = exitApp)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(STATE_PENDING_SHARED_URL, sharedUrlState)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleSharedIntent(intent)
    }

    /**
     * Asks for POST_NOTIFICATIONS only on Android 13 and later, and only while the flag in
     * saveit_prefs is unset. The flag is written before asking, so a denied or dismissed dialog is
     * not shown again. The request is posted to the decor view so it runs once the window is
     * attached, and it is dropped if the activity is already finishing or destroyed.
     */
    private fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        val prefs = getSharedPreferences("saveit_prefs", MODE_PRIVATE)
        if (prefs.getBoolean("notification_permission_asked", false)) return
        prefs.edit().putBoolean("notification_permission_asked", true).apply()
        window.decorView.post {
            if (!isFinishing && !isDestroyed) {
                requestPermissions(
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    701
                )
            }
        }
    }

    private fun handleSharedIntent(intent: Intent?) {
        if (intent == null || intent.action != Intent.ACTION_SEND) return
        val mime = intent.type ?: return
        if (!mime.startsWith("text/")) return

        // Text comes from EXTRA_TEXT first, then the intent's data string, then the first clip
        // item; runCatching turns a failure in coerceToText into null.
        var text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        if (text == null) {
            text = intent.dataString
        }
        if (text == null) {
            text = runCatching {
                intent.clipData?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)
                    ?.coerceToText(this)
                    ?.toString()
            }.getOrNull()
        }
        // Only a found URL replaces the pending one, so a share without a URL keeps any earlier
        // value.
        extractUrlFromText(text)?.let { sharedUrlState = it }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (!hasFocus) return
        // While a URL is pending, the clipboard is not read, so a shared link is not overwritten
        // by a copied one.
        if (!sharedUrlState.isNullOrBlank()) return

        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reading the clipboard can throw SecurityException, which is treated as an empty
        // clipboard.
        val text = try {
            cm.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)
                ?.coerceToText(this)
                ?.toString()
        } catch (e: SecurityException) {
            null
        }
        val url = extractUrlFromText(text) ?: return
        if (url == lastClipboardUrl) return
        lastClipboardUrl = url
        sharedUrlState = url
    }

    companion object {
        private const val STATE_PENDING_SHARED_URL = "pending_shared_url"
        /**
         * Compose state kept in the companion, so it outlives activity instances, and composables
         * reading it recompose when it changes.
         */
        var sharedUrlState: String? by mutableStateOf<String?>(null)

        fun extractUrlFromText(text: String?): String? = LinkInput.extract(text)
    }
}
