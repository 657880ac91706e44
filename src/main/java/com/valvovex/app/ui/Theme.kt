package com.valvovex.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Brand. Один фирменный градиент на всё приложение.
val Pink = Color(0xFFF0187C)
val Orange = Color(0xFFFF9A2E)
val Coral = Color(0xFFFF5A4D)
val Amber = Color(0xFFFFB02E)
val Purple = Color(0xFF7B2CBF)
val DeepPurple = Color(0xFF2B0A4A)

// Фирменный градиент (горизонтальный, от Pink к Orange).
val BrandGradient = Brush.horizontalGradient(listOf(Pink, Orange))

// Типографика: Fredoka — для логотипа, детали — Sora/Inter.
val Fredoka = FontFamily.SansSerif   // TODO: подложить .ttf и сюда

/**
 * Sora and Inter are the same system sans serif as Fredoka, so all three currently render
 * identically.
 */
val Sora = FontFamily.SansSerif
val Inter = FontFamily.SansSerif

/**
 * Словесная часть логотипа: текст шрифтом Fredoka, где буква «А»
 * нарисована треугольником (толстая обводка). Размер символа задаёт
 * [fontSize]; «S[А]VEIT» — треугольник стоит на месте А, его высота —
 * 0.7 от размера шрифта.
 */
@Composable
fun WordMark(color: Color, fontSize: TextUnit = 40.sp) {
    val density = LocalDensity.current
    // Triangle height is 0.7 of the font size, converted through density so font scaling carries
    // over; at 40.sp that is 28dp.
    val fontDp = with(density) { (fontSize * 0.7f).toDp() }
    val style = TextStyle(fontSize = fontSize, fontWeight = FontWeight.Bold, fontFamily = Fredoka, color = color, letterSpacing = 1.sp)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("S", style = style)
        Canvas(
            modifier = Modifier
                .padding(horizontal = 2.dp)
                .size(fontDp * 0.9f, fontDp)
        ) {
            // A stroke is centred on its path, so every point is inset by half the stroke width to
            // keep the line inside the canvas. At 28dp tall, the stroke is 6.16dp and the inset is
            // 3.08dp.
            val stroke = size.height * 0.22f
            val m = stroke / 2
            drawPath(
                path = Path().apply {
                    // The path is open: bottom-left, apex, bottom-right, with no crossbar. Round
                    // join and caps soften the corners.
                    moveTo(m, size.height - m)
                    lineTo(size.width / 2, m)
                    lineTo(size.width - m, size.height - m)
                },
                color = color,
                style = Stroke(width = stroke, join = StrokeJoin.Round, cap = StrokeCap.Round)
            )
        }
        Text("VEIT", style = style)
    }
}
