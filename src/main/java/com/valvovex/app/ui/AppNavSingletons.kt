/*
 * Holds one prebuilt composable lambda that draws the outlined download icon, with a content
 * description for accessibility.
 */
package com.valvovex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private object AppNavSingletons {
    val downloadsIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Download, "Downloads") }
}
