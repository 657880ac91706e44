/*
 * Holds the history-style screen's fixed composable pieces as values: icons, a search placeholder,
 * a loading grid item, an offline footer and a back-to-downloads label. Because they are vals
 * inside objects, each lambda is created once when its object initializes, and every composition
 * reuses that same instance. The lambdas hold no state and read theme colors only when invoked.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletons {
  internal object HistoryScreenLambdas {
    val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back") }

    val clearSearchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Close, contentDescription = "Clear search") }

    val searchPlaceholder: @Composable () -> Unit = { Text(text = "Search your saved files…", fontSize = 13.sp) }

    /**
     * A null content description makes accessibility services treat this icon as decorative, while
     * the back and clear icons are announced by their labels.
     */
    val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) }

    /**
     * The LazyGridItemScope receiver lets this be passed straight as grid item content. Full width
     * plus 56dp vertical padding centers the 28dp spinner and its caption as one block across the
     * grid.
     */
    val loadingItem: @Composable LazyGridItemScope.() -> Unit = {
      Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(vertical = 56.dp)) {
        CircularProgressIndicator(strokeWidth = 2.dp, color = Pink, modifier = Modifier.size(28.dp))
        Text(text = "Loading your library…", color = MaterialTheme.colorScheme.onSurfaceVariant)
      }
    }

    val savedOfflineFooter: @Composable LazyGridItemScope.() -> Unit = {
      Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
        // The description is null because the text beside it already carries the message.
        Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(14.dp))
        Text(text = "Saved on your device · Ready offline", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 6.dp))
      }
    }

    /**
     * The RowScope receiver lets this fit any slot typed as RowScope content.
     */
    val backToDownloadsText: @Composable RowScope.() -> Unit = { Text(text = "Back to downloads", color = Pink) }
  }
}
