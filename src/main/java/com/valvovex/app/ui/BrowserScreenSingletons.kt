/*
 * Keeps composable lambdas for a browser screen's URL label, button texts and icon as object
 * properties, so each instance is created once.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private object BrowserScreenSingletons {
    val websiteUrlLabel: @Composable () -> Unit = { Text("Website URL", fontSize = 12.sp) }
    /**
     * The RowScope receiver matches the content slot type of Material 3 buttons, so these lambdas
     * can be passed as button content.
     */
    val goText: @Composable RowScope.() -> Unit = { Text("Go", color = Pink, fontWeight = FontWeight.Bold) }
    val proText: @Composable RowScope.() -> Unit = { Text("PRO", color = Pink, fontWeight = FontWeight.Bold) }
    val openInstagramText: @Composable RowScope.() -> Unit = { Text("Open Instagram", fontWeight = FontWeight.Bold) }
    /**
     * A null content description leaves this icon unannounced by accessibility services.
     */
    val languageIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Language, null) }
}
