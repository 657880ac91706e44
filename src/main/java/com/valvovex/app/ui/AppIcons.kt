/*
 * Gathers the back, search and close icons into one set.
 */
package com.valvovex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search

/** Icons shared by the screens' toolbars and search fields. */
object AppIcons {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts.
     */
    val Back = Icons.AutoMirrored.Outlined.ArrowBack
    val Search = Icons.Outlined.Search
    val Close = Icons.Outlined.Close
}
