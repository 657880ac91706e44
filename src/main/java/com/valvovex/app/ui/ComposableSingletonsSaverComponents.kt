/*
 * Holds one shared composable lambda that draws the auto-mirrored outlined back arrow, announced
 * to accessibility services as "Back".
 */
package com.valvovex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val backIcon: @Composable () -> Unit = {
            Icon(
    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
    contentDescription = "Back"
)
        }
