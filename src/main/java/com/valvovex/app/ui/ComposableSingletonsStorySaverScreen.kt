/*
 * Provides two shared button labels, "Back" and "Open Browser", each usable as the RowScope
 * content of a Material button.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backButtonText: @Composable RowScope.() -> Unit = {
            Text("Back")
        }

internal val openBrowserButtonText: @Composable RowScope.() -> Unit = {
            Text("Open Browser")
        }
