/*
 * Groups composable lambdas for a download progress bottom sheet's close icon and button contents,
 * created once on first access and visible across the module.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object DownloadProgressBottomSheetSingletons {
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Close, "Close download popup", Modifier.size(19.dp)) }
    /**
     * The icon has no content description because the "Share" text beside it already names the
     * action, and the 5 dp spacer separates them.
     */
    val shareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Share, null, Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp)); Text("Share", fontSize = 13.sp, maxLines = 1)
    }
    /**
     * maxLines = 1 keeps this label on one line, like the Share label.
     */
    val doneText: @Composable RowScope.() -> Unit = { Text("Done", fontSize = 13.sp, maxLines = 1) }
    val closeText: @Composable RowScope.() -> Unit = { Text("Close") }
}
