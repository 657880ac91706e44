/*
 * Draws a square logo mark: a rounded box filled with a three-colour linear gradient, a centred
 * white disc, and inside it a download glyph drawn on a Canvas. Every dimension scales from the
 * single size parameter, so the mark keeps its proportions at any size.
 */
package com.valvovex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Mark del logo: fondo redondeado con degradado tricolor, un disco blanco central y el glifo
 * de descarga dibujado con [drawPath]/[drawRoundRect] sobre un [Canvas] con un [Stroke]
 * redondeado y un degradado vertical.
 */
@Composable
fun LogoMark(size: Dp = 112.dp, modifier: Modifier = Modifier) {
    // One brush is shared by the arrow strokes and the base bar, so both use the same gradient.
    val ink = Brush.verticalGradient(listOf(Pink, Color(0xFFFF7A2E)))
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.28f))
            .background(Brush.linearGradient(listOf(Color(0xFFFF2E88), Coral, Color(0xFFFFA53D)))),
        contentAlignment = Alignment.Center,
    ) {
        // Disco blanco central que aloja el glifo de descarga.
        Box(
            modifier = Modifier
                .size(size * 0.64f)
                .clip(RoundedCornerShape(size * 0.32f))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // With the default 112dp, the disc is about 71.7dp and the glyph canvas about 40.3dp.
            // The disc's corner radius is half its width, which makes it a full circle.
            Canvas(modifier = Modifier.size(size * 0.36f)) {
                // this.size is the canvas size in pixels, which shadows the composable's Dp
                // parameter of the same name.
                val w = this.size.width
                val h = this.size.height
                val strokeWidth = w * 0.14f
                val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
                // The shaft runs from 5% to 62% of the height. Each moveTo back to the tip starts
                // a separate one-segment subpath, and the round caps make the tip's corner look
                // rounded.
                val arrow = Path().apply {
                    moveTo(w / 2f, h * 0.05f)
                    lineTo(w / 2f, h * 0.62f)
                    moveTo(w / 2f, h * 0.62f)
                    lineTo(w * 0.18f, h * 0.36f)
                    moveTo(w / 2f, h * 0.62f)
                    lineTo(w * 0.82f, h * 0.36f)
                }
                drawPath(path = arrow, brush = ink, style = stroke)
                // The bar covers 12% to 88% of the width and 82% to 94% of the height. Its corner
                // radius is half its height, so both ends are fully rounded. It is filled, not
                // stroked.
                drawRoundRect(
                    brush = ink,
                    topLeft = Offset(w * 0.12f, h * 0.82f),
                    size = Size(w * 0.76f, h * 0.12f),
                    cornerRadius = CornerRadius(h * 0.06f, h * 0.06f),
                )
            }
        }
    }
}
