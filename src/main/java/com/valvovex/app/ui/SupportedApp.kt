/*
 * Display data for one app; drawable and url default to null.
 */
package com.valvovex.app.ui

import androidx.compose.ui.graphics.Color

internal data class SupportedApp(
    val name: String,
    val mark: String,
    val color: Color,
    val drawable: Int? = null,
    val url: String? = null,
)
