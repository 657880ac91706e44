/*
 * Renders a static help screen for saving a story from a link, and holds no state of its own. Its
 * two buttons only call the lambdas the caller passes in, so the host of this composable decides
 * what going back or opening the browser does.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Direct story-link hub. Account-story browsing is still not implemented.
 */
@Composable
fun StorySaverScreen(
    onBack: () -> Unit,
    onOpenBrowser: () -> Unit,
) {
    // System-bar insets are applied before the 24dp padding, so the content first clears the
    // status and navigation bars and then gets its own margin.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        TextButton(onClick = onBack) { Text("← Back") }
        Text("Instagram stories", style = MaterialTheme.typography.headlineSmall)
        Text("Browsing an account’s stories is not available yet.")
        Text(
            "If you have a story link, open it in Browser and try downloading from the page. " +
                "Sign in there if the page asks you to. Only accessible direct media files can be saved; " +
                "some stories and streaming formats are not supported.",
        )
        // This only invokes onOpenBrowser and passes no link, so the browser screen decides what
        // it loads.
        Button(onClick = onOpenBrowser) { Text("Open story link in Browser") }
        Text("A save is complete only when the download progress shows Download complete.")
    }
}
