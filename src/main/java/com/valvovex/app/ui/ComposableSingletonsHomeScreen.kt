/*
 * Holds the home screen's fixed icon and label content as composable lambdas. Each is created once
 * and stored in a val, so every caller reuses the same instance instead of building a new lambda.
 * None of them reads state or takes arguments. The ones typed with a RowScope receiver can only be
 * invoked where a RowScope is in scope, so their children join the caller's row. The others take
 * no receiver.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Stateless composable content shared by the home screen. */
@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsHomeScreen {
    internal val settingsIcon: @Composable () -> Unit =
        @Composable {
            // At 32dp the menu icon is drawn larger than the 24dp Material default, and it is
            // labeled "Settings" for screen readers.
            Icon(
                imageVector = Icons.Outlined.Menu,
                contentDescription = "Settings",
                modifier = Modifier.size(32.dp),
            )
        }
    internal val historyIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.History,
                contentDescription = "History",
            )
        }
    internal val proTextButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            // A null contentDescription marks the bolt as decorative, so accessibility services
            // announce only the PRO text beside it.
            Icon(
                Icons.Outlined.Bolt,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Text("PRO", fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    internal val pasteHintText: @Composable () -> Unit =
        @Composable {
            Text(
                text = "Paste a video or photo link",
                fontSize = 12.sp,
            )
        }
    internal val linkIcon: @Composable () -> Unit =
        @Composable {
            // This icon is decorative with no label, so it adds nothing to what screen readers
            // announce.
            Icon(
                Icons.Outlined.Link,
                contentDescription = null,
            )
        }
    internal val pasteButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            // Uses the same Pink as the Library button content below, so changing Pink recolors
            // both.
            Text("Paste", color = Pink, fontWeight = FontWeight.Bold)
        }
    internal val clearLinkIcon: @Composable () -> Unit =
        @Composable {
            // The close icon is the only content here, so its "Clear link" label is what screen
            // readers announce for the action.
            Icon(
                Icons.Outlined.Close,
                contentDescription = "Clear link",
            )
        }
    internal val tryInBrowserText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Try in Browser", color = Color.White)
        }
    internal val libraryButtonContent: @Composable RowScope.() -> Unit =
        @Composable {
            Text(
                "Library",
                color = Pink,
                fontWeight = FontWeight.SemiBold,
            )
            // Modifier order matters: padding comes before size, so the 4dp gap sits outside the
            // 15dp icon box. The auto-mirrored arrow flips in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = null,
                modifier = Modifier.padding(start = 4.dp).size(15.dp),
                tint = Pink,
            )
        }
    internal val cancelButtonText: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Cancel")
        }
    internal val viewAllRow: @Composable () -> Unit =
        @Composable {
            // This lambda has no RowScope receiver, so it builds its own Row. It spaces the icon
            // and text 5dp apart inside 12dp horizontal and 8dp vertical padding.
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Icon(Icons.Outlined.FolderOpen, contentDescription = null, modifier = Modifier.size(15.dp))
                Text("View all", fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
}
