/*
 * Adds one lazy-list item per supported app, each a 54dp-wide clickable column with a colored
 * rounded tile above a one-line name label. The tap action is chosen by exact app name: two names
 * go to fixed screens, and every other app goes to the browser callback bound to that app. The
 * tile shows the app's drawable as a white icon when one is set, otherwise its text mark, with
 * size and font picked by name.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun LazyListScope.supportedAppsBarItemContent(
    items: List<SupportedApp>,
    onNavigateToStatus: () -> Unit,
    onNavigateToStorySaver: () -> Unit,
    onNavigateToBrowser: (SupportedApp) -> Unit,
) {
    // Any name other than exactly "WhatsApp" or "Instagram" falls to the browser branch, whose
    // lambda is remembered with the callback and app as keys, so the same instance is reused
    // across recompositions until either key changes.
    items(items) { app ->
        val onClick = when (app.name) {
            "WhatsApp" -> onNavigateToStatus
            "Instagram" -> onNavigateToStorySaver
            else -> remember(onNavigateToBrowser, app) { { onNavigateToBrowser(app) } }
        }
        // The click modifier sits on the whole column, so both the tile and the label react to
        // taps.
        Column(
            modifier = Modifier
                .width(54.dp)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(app.color),
                contentAlignment = Alignment.Center,
            ) {
                // A non-null drawable takes priority over the text mark.
                if (app.drawable != null) {
                    Icon(
                        painter = painterResource(app.drawable),
                        contentDescription = app.name,
                        tint = Color.White,
                        modifier = Modifier.size(21.dp),
                    )
                } else {
                    // "YouTube" gets 14sp and every other name 21sp; "Pinterest" and "Facebook"
                    // use a serif family, while a null family leaves the font to the default text
                    // style.
                    Text(
                        text = app.mark,
                        color = Color.White,
                        fontSize = when (app.name) {
                            "YouTube" -> 14
                            else -> 21
                        }.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = when (app.name) {
                            "Pinterest", "Facebook" -> FontFamily.Serif
                            else -> null
                        },
                    )
                }
            }
            // Capped at one line, so a name wider than the 54dp column ends in an ellipsis.
            Text(
                text = app.name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 8.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
