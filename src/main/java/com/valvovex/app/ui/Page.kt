/*
 * Holds one page's title, description, gradient colors, emoji and chip labels.
 */
package com.valvovex.app.ui

import androidx.compose.ui.graphics.Color

internal data class Page(
    val title: String,
    val desc: String,
    val gradient: List<Color>,
    val emoji: String,
    val chips: List<String>
)
