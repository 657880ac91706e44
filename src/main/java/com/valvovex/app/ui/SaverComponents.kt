/*
 * Shared Compose pieces for the saver screens: a theme wrapper, an accent colour picker, a header
 * row and a welcome card. SaverTheme reads the enclosing MaterialTheme scheme and provides a
 * modified copy, so the header and card only get the overridden colours when they are placed
 * inside it. saverAccent and SaverTheme both decide dark versus light from the background
 * luminance, so inside SaverTheme the accent is judged against the replaced background. Nothing
 * holds state, and every value is recomputed on recomposition.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Saver theme colours ───────────────────────────────────────────────────────
// Takes the active M3 color scheme and overrides the background, surface and
// text colours with a fixed dark or light palette, chosen by how bright the
// current background is.

@Composable
fun SaverTheme(content: @Composable () -> Unit) {
    val baseColors = MaterialTheme.colorScheme
    // Luminance runs from 0 for black to 1 for white, and only values below 0.5 count as dark, so
    // a background at exactly 0.5 takes the light palette.
    val isDarkNow = baseColors.background.luminance() < 0.5f

    // copy keeps every colour role not named here, such as primary, from the base scheme, so only
    // the listed roles change.
    val saverColors = baseColors.copy(
        background             = if (isDarkNow) Color(0xFF18151C) else Color(0xFFFFFCFE),
        onBackground           = if (isDarkNow) Color(0xFFFCF2FF) else Color(0xFF28202F),
        // Surface is for cards / chrome inside the screen — same as the background
        surface                = if (isDarkNow) Color(0xFF18151C) else Color(0xFFFFFCFE),
        onSurface              = if (isDarkNow) Color(0xFFFCF2FF) else Color(0xFF28202F),
        onSurfaceVariant       = if (isDarkNow) Color(0xFFB8A9C1) else Color(0xFF75677D),
        outlineVariant         = if (isDarkNow) Color(0xFF423548) else Color(0xFFE6DCE9),
        surfaceContainerLowest = if (isDarkNow) Color(0xFF29222F) else Color(0xFFF4EEF6)
    )
    // The nested MaterialTheme keeps the outer typography and shapes and swaps only the colour
    // scheme seen by content.
    MaterialTheme(colorScheme = saverColors, content = content)
}

// Accent colour for the saver screens, picked by platform and by whether the
// current background is dark or light.
@Composable
fun saverAccent(instagram: Boolean = false): Color {
    // The scheme is read at the call site, so the result depends on which theme encloses the
    // caller.
    val cs = MaterialTheme.colorScheme
    val isDark = cs.background.luminance() < 0.5f
    // The default false selects the second pair, and a true instagram flag selects the first pair,
    // each split by the same 0.5 luminance test.
    return if (instagram)
        if (isDark) Color(0xFFFF7AC4) else Color(0xFFC31383)
    else
        if (isDark) Color(0xFF65D5A8) else Color(0xFF167A57)
}

// ── Shared header ─────────────────────────────────────────────────────────────

@Composable
fun SaverHeader(title: String, subtitle: String, onBack: () -> Unit, action: @Composable () -> Unit) {
    // weight(1f) on the text column takes all the width left after the back button and action,
    // which pushes the action to the trailing edge.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
        Column(Modifier.weight(1f).padding(start = 6.dp)) {
            Text(title,    fontSize = 20.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        }
        // action is drawn last, after the text column, and an empty lambda leaves just the button
        // and texts.
        action()
    }
}

// ── Shared welcome card ───────────────────────────────────────────────────────

@Composable
fun SaverWelcome(logo: Int, title: String, subtitle: String, instagram: Boolean = false) {
    // The accent at 8% alpha becomes the card fill, so the card follows the same platform and dark
    // or light choice as saverAccent.
    val accent = saverAccent(instagram)
    Surface(shape = RoundedCornerShape(18.dp), color = accent.copy(alpha = 0.08f)) {
        Row(Modifier.fillMaxWidth().padding(15.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // When the instagram flag is false, both gradient stops are the same colour, so the
            // tile is a uniform fill.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(
                        if (instagram) Brush.linearGradient(listOf(Color(0xFF773FCE), Color(0xFFDF147D), Color(0xFFF89939)))
                        else Brush.linearGradient(listOf(Color(0xFF168759), Color(0xFF168759)))
                    ),
                contentAlignment = Alignment.Center
            ) {
                // logo is a drawable resource id given to painterResource, and the white tint
                // overrides the drawable's own colours.
                Icon(painterResource(logo), null, modifier = Modifier.size(24.dp), tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text(title,    fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // A 12sp font with an 18sp line height spaces out subtitles that wrap onto several
                // lines.
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 5.dp))
            }
        }
    }
}
