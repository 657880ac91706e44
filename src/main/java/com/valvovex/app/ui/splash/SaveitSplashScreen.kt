/*
 * Draws an animated splash screen in Compose: a gradient backdrop with drifting glow circles, six
 * bobbing icon chips, a logo hub with ripples, a spinning dashed ring and a breathing tile, a
 * wordmark whose letters rise in one by one, a tagline, and a progress bar with captions.
 * SaveitSplashScreen creates one infinite transition. It drives the demo fill and the backdrop
 * drift, and it is passed to LogoStage and LogoTile, which add their own looping values to it.
 * Ripple and GlassChip each create their own transition so each can carry its own start offset.
 * One-shot entrances run from Animatables started in LaunchedEffect. Positions are given in a
 * 390x844 design artboard and scaled by separate width and height factors.
 */
package com.valvovex.app.ui.splash

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.StartOffsetType
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The animated splash: drifting aurora backdrop, floating icon chips, the spinning logo hub,
 * the drawn wordmark, a tagline and a captioned progress bar.
 *
 * @param progress the fill level 0..1. null = drive a looping demo.
 */
@Composable
fun SaveitSplashScreen(
    modifier: Modifier = Modifier,
    progress: Float? = null,
) {
    // Every animateFloat registered on this transition, here and in LogoStage and LogoTile, runs
    // off one shared clock.
    val t = rememberInfiniteTransition(label = "splash")

    // Looping stepped demo fill, used only when [progress] is null.
    val demoProgress by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(
            animation = keyframes {
                // The fill steps through eased stages to reach 1 at 5320 ms. It holds full from
                // 5320 to 7000 ms, so the bar stays complete for 1680 ms before the default
                // restart snaps it back to 0.
                durationMillis = 7000
                0f at 0
                0.14f at 840 using FastOutSlowInEasing
                0.38f at 2100 using FastOutSlowInEasing
                0.56f at 3080 using FastOutSlowInEasing
                0.92f at 4620 using FastOutSlowInEasing
                1f at 5320 using FastOutSlowInEasing
                1f at 7000
            },
        ),
        label = "demoProgress",
    )
    // The clamp covers out-of-range caller values: 1.3 shows 100% and a full bar, and -0.2 shows
    // 0% with no fill drawn.
    val pct = (progress ?: demoProgress).coerceIn(0f, 1f)

    // Reverse mode makes the value go 0 to 1 and back over 14 s each way, so the orbs glide out
    // and return instead of jumping.
    val blobShift by t.animateFloat(0f, 1f, infiniteRepeatable(tween(14000, easing = FastOutSlowInEasing), RepeatMode.Reverse), "drift")

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0.00f to Color(0xFF1F0640),
                    0.24f to Color(0xFF4F0D66),
                    0.50f to Color(0xFFA8137E),
                    0.74f to Color(0xFFD9446A),
                    1.00f to Color(0xFFF2792B),
                ),
            ),
    ) {
        // Scale factor from the design's 390x844 artboard to the live screen points.
        val s = maxWidth / 390.dp
        // The two factors differ on screens whose aspect ratio differs from the artboard. Chip x
        // offsets use s and every vertical offset uses sy. For example, a 780dp-wide screen gives
        // s = 2, which moves a chip at artboard x 34 to 68dp.
        val sy = maxHeight / 844.dp

        // ---- aurora orbs + vignette -------------------------------------------------
        Canvas(Modifier.fillMaxSize()) {
            // Drift tops out at 34dp. At blobShift 0.5 each orb has moved 17dp on both axes, and
            // the per-orb signs send them in different directions.
            val drift = blobShift * 34.dp.toPx()
            fun blob(cx: Float, cy: Float, r: Float, c: Color) {
                // The gradient radius equals the circle radius, so each orb fades from its color
                // at the center to fully transparent at its edge.
                drawCircle(Brush.radialGradient(listOf(c, Color.Transparent), Offset(cx, cy), r), r, Offset(cx, cy))
            }
            blob(size.width * 0.10f + drift, size.height * 0.05f + drift, 190.dp.toPx(), Color(0x807C46FF))
            blob(size.width * 0.15f + drift, size.height * 0.45f - drift, 180.dp.toPx(), Color(0x8CFF4096))
            blob(size.width * 0.80f - drift, size.height * 0.80f - drift, 190.dp.toPx(), Color(0x99FF9628))
            // With no size given, the rect fills the canvas; the warm glow is centered at
            // bottom-center and reaches 0.8 of the width. The next rect darkens only the top 30%
            // of the height.
            drawRect(Brush.radialGradient(listOf(Color(0x8CFFB046), Color.Transparent), Offset(size.width / 2f, size.height), size.width * 0.8f))
            drawRect(Brush.verticalGradient(listOf(Color(0x80120026), Color.Transparent), 0f, size.height * 0.30f))
        }

        // ---- floating source chips --------------------------------------------------
        GlassChip(Icons.Outlined.PhotoCamera, Modifier.offset(x = (34 * s).dp, y = (120 * sy).dp), startDelayMs = 0, periodMs = 2600)
        // The chips use different startDelayMs values and periods between 2600 and 3200 ms, so
        // they bob out of step with each other.
        GlassChip(Icons.Outlined.ChatBubbleOutline, Modifier.offset(x = (308 * s).dp, y = (172 * sy).dp), startDelayMs = 900, periodMs = 3200)
        GlassChip(Icons.Outlined.MusicNote, Modifier.offset(x = (34 * s).dp, y = (392 * sy).dp), startDelayMs = 1700, periodMs = 3000)
        GlassChip(Icons.Outlined.LocationOn, Modifier.offset(x = (310 * s).dp, y = (356 * sy).dp), startDelayMs = 300, periodMs = 2600)
        GlassChip(Icons.Outlined.Image, Modifier.offset(x = (78 * s).dp, y = (588 * sy).dp), startDelayMs = 1300, periodMs = 3200)
        GlassChip(Icons.Outlined.PlayCircleOutline, Modifier.offset(x = (268 * s).dp, y = (574 * sy).dp), startDelayMs = 2100, periodMs = 2800)

        // ---- logo hub ---------------------------------------------------------------
        Box(Modifier.offset(x = ((maxWidth.value - 300f) / 2f).dp, y = (326 * sy - 150f).dp).size(300.dp)) {
            // LogoStage fills a fixed 300dp box. The box's left edge centers it horizontally, and
            // its top, 326*sy - 150, places its center at artboard y 326; with sy = 1 the top is
            // at 176dp.
            LogoStage(t)
        }

        // ---- drawn wordmark "saveit" ------------------------------------------------
        WordMark(Modifier.align(Alignment.TopCenter).offset(y = (456 * sy).dp))

        // ---- tagline ----------------------------------------------------------------
        val tagIn by rememberEntrance(delayMs = 850, durationMs = 900)
        // tagIn rises from 0 to 1 starting 850 ms in. The text slides up from 14dp below its final
        // spot while fading in; at tagIn 0.5 it sits 7dp low at half opacity.
        Text(
            text = "SAVE ANY VIDEO, PHOTO & REEL",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (532 * sy + (1f - tagIn) * 14f).dp)
                .graphicsLayer { alpha = tagIn },
            style = TextStyle(
                color = Color.White.copy(alpha = 0.92f),
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.30.em,
                shadow = Shadow(Color(0x59500046), blurRadius = 28f),
            ),
        )

        // ---- loading text + progress ------------------------------------------------
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset(y = (668 * sy).dp)
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
        ) {
            val captions = listOf("Loading your space…", "Getting downloads ready…", "Almost there…")
            // The thresholds are half-open: pct 0.35 shows the first caption, 0.36 the second, and
            // 0.70 the third. In the demo loop the second caption appears near the 0.38 keyframe
            // and the third on the way to 0.92.
            val captionIdx = when {
                pct < 0.36f -> 0
                pct < 0.70f -> 1
                else -> 2
            }
            val loadStyle = TextStyle(
                color = Color.White,
                fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.04.em,
                shadow = Shadow(Color(0x80781428), blurRadius = 24f),
            )

            // The fixed 24dp row height keeps the bar below in a steady position while captions
            // slide in and out.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted box takes all width the percentage text doesn't use, which pushes
                // the percentage to the row's right end.
                Box(Modifier.weight(1f)) {
                    // A transition plays only when captionIdx changes. The new caption fades in
                    // over 300 ms, rising from half its height below. The old one fades out
                    // faster, in 200 ms, while moving up by half its height.
                    AnimatedContent(
                        targetState = captionIdx,
                        transitionSpec = {
                            (fadeIn(tween(300)) + slideInVertically(tween(300)) { it / 2 }) togetherWith
                                (fadeOut(tween(200)) + slideOutVertically(tween(200)) { -it / 2 })
                        },
                        label = "message",
                    ) { idx -> Text(text = captions[idx], style = loadStyle) }
                }
                // toInt truncates, so 0.999 shows 99% and only 1.0 shows 100%. The "tnum" feature
                // asks the font for equal-width digits.
                Text(text = "${(pct * 100).toInt()}%", style = loadStyle.copy(fontFeatureSettings = "tnum"))
            }
            Spacer(Modifier.height(8.dp))

            // Track with a dot that glides with the fill.
            Canvas(Modifier.fillMaxWidth().height(16.dp)) {
                val track = 6.dp.toPx()
                // mid centers the 6dp track vertically in the 16dp canvas: (16 - 6) / 2 = 5dp from
                // the top.
                val mid = (size.height - track) / 2f
                drawRoundRect(Color.White.copy(alpha = 0.22f), Offset(0f, mid), Size(size.width, track), CornerRadius(track / 2f))
                val fillW = size.width * pct
                // At zero fill nothing is drawn, so no dot sits at the left end before progress
                // starts.
                if (fillW > 0f) {
                    // The gradient end is kept at least 1px out, because a fill can be positive
                    // but narrower than a pixel.
                    drawRoundRect(
                        Brush.horizontalGradient(listOf(Color.White.copy(alpha = 0.55f), Color.White), 0f, fillW.coerceAtLeast(1f)),
                        Offset(0f, mid), Size(fillW, track), CornerRadius(track / 2f),
                    )
                    // Progress dot: soft glow halo + solid core.
                    val cy = size.height / 2f
                    // The dot's center is the fill's right end, so it tracks pct. On a 342dp-wide
                    // bar at 50%, both the halo and the core are centered at 171dp.
                    drawCircle(Color.White.copy(alpha = 0.35f), radius = 9.dp.toPx(), center = Offset(fillW, cy))
                    drawCircle(Color.White, radius = 5.dp.toPx(), center = Offset(fillW, cy))
                }
            }
        }
    }
}

// ---- wordmark -------------------------------------------------------------------------------

private data class Letter(val path: Path, val stroked: Boolean)

// Wordmark path data in a 413.9-wide viewbox, with whether each letter is stroked.
private val LETTER_DATA: List<Pair<String, Boolean>> = listOf(
    // s
    "M37.3 84.8 25.8 84.8 18.0 83.6 11.3 81.6 6.5 79.7 1.3 76.6 0.0 75.3 5.2 62.8 6.3 61.2 12.0 64.8 16.7 66.8 23.6 68.8 30.3 69.5 35.0 69.4 39.8 68.6 43.6 66.8 45.8 64.3 46.5 61.7 46.5 59.8 45.6 57.3 43.5 55.3 39.3 53.0 23.0 48.6 17.0 46.7 12.5 44.7 8.3 41.7 5.3 38.5 3.2 35.0 2.2 32.3 1.4 25.8 2.1 19.5 3.3 16.0 6.2 11.0 10.0 7.1 16.3 3.2 22.0 1.2 28.3 0.1 39.0 0.0 46.5 1.1 50.5 2.2 55.8 4.1 59.5 6.1 61.1 7.5 56.6 19.8 55.5 21.7 50.6 19.0 45.6 17.0 41.5 16.0 34.3 15.2 27.3 15.9 24.3 17.1 21.3 19.5 20.0 21.8 19.7 24.5 20.0 27.0 22.0 29.8 23.5 30.8 28.5 32.8 45.0 37.1 53.0 40.2 57.5 43.2 60.6 46.3 62.7 49.5 63.8 52.3 64.6 57.8 64.5 62.3 63.7 66.3 62.7 69.0 59.8 73.9 56.0 77.7 53.5 79.6 49.5 81.7 43.8 83.7Z" to false,
    // a
    "M84.4 74.4 L112.4 10.4 L140.4 74.4" to true,
    // v
    "M155.1 .9H173.3L197.9 59.4 222.5 .9H239.7L206.2 83.9H189.5Z" to false,
    // e
    "M250 .9H304.9V16.2H268V34H300.1V49.3H268V68.7H306.5V83.9H250Z" to false,
    // i
    "M323 .9H341.1V83.9H323Z" to false,
    // t
    "M353.1 .9H413.9V16.2H392.8V83.9H374.3V16.2H353.1Z" to false,
)

/** Each letter fades in and rises into place, staggered. */
@Composable
private fun WordMark(modifier: Modifier = Modifier) {
    /**
     * Paths are parsed once per composition entry. The stroked "a" is an open polyline, drawn with
     * a thick stroke instead of a fill.
     */
    val letters = remember {
        LETTER_DATA.map { (d, stroked) -> Letter(PathParser().parsePathString(d).toPath(), stroked) }
    }
    /**
     * There is one Animatable per letter, matched to letters by index.
     */
    val progress = remember { List(letters.size) { Animatable(0f) } }
    /**
     * Each letter animates in its own child coroutine, so the letters run concurrently. Letter i
     * starts after 120 + 80i ms: the sixth starts at 520 ms and finishes at 1040 ms.
     */
    LaunchedEffect(Unit) {
        progress.forEachIndexed { i, anim ->
            launch {
                delay(120L + i * 80L)
                anim.animateTo(1f, tween(520, easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)))
            }
        }
    }
    /**
     * The 51.6dp height is the path data's tallest y, about 84.8, scaled by 252/413.9, so the
     * canvas keeps the viewbox's proportions.
     */
    Canvas(modifier.size(width = 252.dp, height = 51.6.dp)) {
        // Scale the 413.9-wide viewbox to the canvas width.
        val scale = (size.width / 413.9f)
        withTransform({
            this.scale(scale, scale, Offset.Zero)
        }) {
            letters.forEachIndexed { i, letter ->
                val v = progress[i].value
                // The rise is applied inside the scaled transform, so it is measured in viewbox
                // units. 16 units is about 9.7dp at the 252dp width, and it shrinks to 0 as v
                // reaches 1.
                val rise = (1f - v) * 16f
                translate(0f, rise) {
                    // The stroke width of 19 is also in viewbox units, and round caps and joins
                    // soften the open polyline's ends.
                    if (letter.stroked) {
                        drawPath(
                            letter.path,
                            Color.White.copy(alpha = v),
                            style = Stroke(width = 19f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                        )
                    } else {
                        drawPath(letter.path, Color.White.copy(alpha = v))
                    }
                }
            }
        }
    }
}

// ---- logo hub -------------------------------------------------------------------------------

@Composable
private fun LogoStage(inf: InfiniteTransition) {
    // The value runs 0 to 360 over 26 s and restarts. Since 360 and 0 are the same angle, the
    // restart is seamless.
    val spin by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(26000, easing = LinearEasing)), "spin")
    // glowPulse swings between 0.7 and 1 and sets the halo's alpha. It shares its 2300 ms period
    // and easing with breathe in LogoTile.
    val glowPulse by inf.animateFloat(0.7f, 1f, infiniteRepeatable(tween(2300, easing = FastOutSlowInEasing), RepeatMode.Reverse), "glow")

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // halo glow
        Canvas(Modifier.fillMaxSize()) {
            // The halo reaches 130dp inside the 300dp box, but its gradient is already transparent
            // at 0.7 of that radius, about 91dp.
            val r = 130.dp.toPx()
            drawCircle(
                Brush.radialGradient(
                    0f to Color(0x99FFAA5A),
                    0.42f to Color(0x40FF6E78),
                    0.7f to Color.Transparent,
                    center = center,
                    radius = r,
                ),
                r,
                alpha = glowPulse,
            )
        }
        // pulse ripples
        Ripple(0)
        // The offsets 0, 1200 and 2400 ms split the 3600 ms ripple period into thirds, so the
        // rings are evenly spaced.
        Ripple(1200)
        Ripple(2400)

        // orbiting dashed ring
        Canvas(Modifier.size(220.dp).graphicsLayer { rotationZ = spin }) {
            // The rotation is applied through graphicsLayer, so the drawing itself is static and
            // the ring, the top dot and the bottom dot all turn together.
            drawCircle(
                Color.White.copy(alpha = 0.38f),
                radius = size.width / 2f,
                style = Stroke(width = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx(), 5.dp.toPx()))),
            )
            // glowing dot at 12 o'clock
            val dot = Offset(size.width / 2f, 0f)
            drawCircle(Color.White.copy(alpha = 0.30f), radius = 10.dp.toPx(), center = dot)
            drawCircle(Color.White, radius = 5.dp.toPx(), center = dot)
            // small dot opposite
            drawCircle(Color.White.copy(alpha = 0.70f), radius = 3.dp.toPx(), center = Offset(size.width / 2f, size.height))
        }

        // LogoTile comes last in the box, so it draws over the halo, ripples and ring.
        LogoTile(inf)
    }
}

/**
 * Ripple draws one ring that expands and fades. It has its own transition so that startDelayMs
 * only delays the first cycle, and the ring then keeps that phase shift on every repeat.
 */
@Composable
private fun Ripple(startDelayMs: Int) {
    val t = rememberInfiniteTransition(label = "ripple")
    val p by t.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(3600, easing = CubicBezierEasing(0.2f, 0.6f, 0.3f, 1f)), initialStartOffset = StartOffset(startDelayMs)),
        label = "rippleT",
    )
    Canvas(Modifier.fillMaxSize()) {
        val base = 70.dp.toPx()
        // The radius grows from 0.9 to 2.5 times 70dp, that is 63dp to 175dp. At p = 0.5 it is
        // (0.8 + 0.9) * 70 = 119dp, and the alpha is 0.20.
        val r = (p * 1.6f + 0.9f) * base
        drawCircle(
            Color.White.copy(alpha = (1f - p) * 0.40f),
            radius = r,
            style = Stroke(width = 1.5.dp.toPx()),
        )
    }
}

/** The squircle logo tile: gradient, blobs, glint, glass ring, orb, arrow + tray. */
@Composable
private fun LogoTile(inf: InfiniteTransition) {
    // breathe starts at its low end like glowPulse on the same clock, so the tile swells while the
    // halo brightens.
    val breathe by inf.animateFloat(1f, 1.035f, infiniteRepeatable(tween(2300, easing = FastOutSlowInEasing), RepeatMode.Reverse), "breathe")
    // arrowCycle is linear and restarts every 2.4 s; the arrow and tray phases below are cut from
    // it.
    val arrowCycle by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(2400, easing = LinearEasing)), "arrow")
    // glintCycle carries FastOutSlowIn easing, so the sweep phases below are fractions of the
    // eased value, not of elapsed time.
    val glintCycle by inf.animateFloat(0f, 1f, infiniteRepeatable(tween(3400, easing = FastOutSlowInEasing)), "sweep")
    // tile-in entrance
    val pop by rememberEntrance(delayMs = 0, durationMs = 800, easing = CubicBezierEasing(0.2f, 1.25f, 0.4f, 1f))
    // Download arrow (shaft + chevron) in design units.
    val arrowPath = remember {
        // The path has two subpaths in a 44-unit box: a shaft from (22,5) to (22,26), and a
        // chevron from (12,17) through (22,27) to (32,17).
        Path().apply {
            moveTo(22f, 5f); lineTo(22f, 26f)
            moveTo(12f, 17f); lineTo(22f, 27f); lineTo(32f, 17f)
        }
    }
    // This shape is used only for the shadow outline. The canvas clips to its own RoundRect, whose
    // 40*k radius matches it.
    val shape = RoundedCornerShape(40.dp)

    Box(
        Modifier
            .graphicsLayer {
                // Scale maps pop 0 to 0.78 and pop 1 to 1.0, then multiplies by breathe. The
                // overshooting easing pushes pop above 1 for a moment, so the tile briefly grows
                // past full size.
                val scale = (0.78f + pop * 0.22f) * breathe
                scaleX = scale
                scaleY = scale
                // The clamp keeps alpha within 0 to 1 while pop overshoots.
                alpha = pop.coerceIn(0f, 1f)
            }
            .size(132.dp)
            .shadow(28.dp, shape, clip = false, ambientColor = Color(0xFF780046), spotColor = Color(0xFFFF643C)),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // k converts 132-unit design values to pixels; for example, a corner of 40 becomes
            // 40*k px.
            val k = size.width / 132f // design-px to live-px
            val w = size.width
            val h = size.height
            val squircle = Path().apply {
                addRoundRect(RoundRect(0f, 0f, w, h, CornerRadius(40f * k)))
            }
            // Everything inside the rounded square.
            clipPath(squircle) {
                drawRect(Brush.linearGradient(listOf(Color(0xFFFF3D8B), Color(0xFFFF6A4A)), Offset.Zero, Offset(w, h)))
                fun glow(c: Color, cx: Float, cy: Float, rx: Float) {
                    // Each glow fills the clipped tile with a radial gradient centered at a
                    // fraction of the tile and reaching rx times its width.
                    drawRect(Brush.radialGradient(listOf(c, Color.Transparent), Offset(w * cx, h * cy), rx * w))
                }
                glow(Color(0xFF7A5CFF), 0.12f, 0.10f, 0.7f)
                glow(Color(0xFFFF4FB8), 0.95f, 0.08f, 0.6f)
                glow(Color(0xFFFF6A3D), 0.08f, 0.92f, 0.7f)
                glow(Color(0xFFFFC23D), 0.90f, 0.95f, 0.75f)
                // jewel top sheen
                drawRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.20f), Color.Transparent), 0f, k * 66f))
                // iridescent sweep
                val sweepPhase = ((glintCycle - 0.55f) / 0.45f).coerceIn(0f, 1f)
                // sweepPhase stays 0 for the first 55% of the glint value, so the band rests off
                // the tile at -60k. It then crosses to 150k. At a glint value of 0.775, the phase
                // is 0.5 and sweepX is 45k.
                val sweepX = lerp(-60f * k, (132f + 18f) * k, sweepPhase)
                // The band is tilted 18 degrees about the tile center. It is 200 units tall and
                // starts at -30, so it still spans the tile after the tilt.
                withTransform({ rotate(18f, pivot = Offset(w / 2f, h / 2f)) }) {
                    drawRect(
                        Brush.horizontalGradient(listOf(Color.Transparent, Color.White.copy(alpha = 0.4f), Color.Transparent), sweepX, sweepX + 44f * k),
                        Offset(sweepX, -30f * k), Size(44f * k, 200f * k),
                    )
                }
            }
            // inner glass ring
            drawRoundRect(
                Color.White.copy(alpha = 0.30f),
                Offset(5f * k, 5f * k), Size(122f * k, 122f * k), CornerRadius(35f * k),
                style = Stroke(width = 1f * k),
            )
            // orb
            val center = Offset(w / 2f, h / 2f)
            // The two translucent discs layered behind the solid orb give it a soft rim. The next
            // gradient is offset 14 units down as a cast shadow.
            drawCircle(Color.White.copy(alpha = 0.09f), 57f * k, center)
            drawCircle(Color.White.copy(alpha = 0.18f), 50f * k, center)
            drawCircle(Brush.radialGradient(listOf(Color(0x66800030), Color.Transparent), center + Offset(0f, 14f * k), 58f * k), 58f * k, center + Offset(0f, 14f * k))
            drawCircle(Brush.linearGradient(listOf(Color.White, Color(0xFFFFE3EC)), Offset(w / 2f - 30f * k, h / 2f - 42f * k), Offset(w / 2f + 10f * k, h / 2f + 42f * k)), 42f * k, center)

            // arrow: drops in while fading in, settles, then sinks away while fading out
            val (arrowDy, arrowAlpha) = when {
                // The arrow moves in four phases. Up to 0.30 it drops from -9 to 0 while fading
                // in; to 0.62 it drifts to 4 at full alpha; to 0.85 it sinks to 9 while fading
                // out; after that it stays hidden. At 0.15, dy is -4.5 and alpha is 0.5.
                arrowCycle < 0.30f -> lerp(-9f, 0f, arrowCycle / 0.30f) to arrowCycle / 0.30f
                arrowCycle < 0.62f -> lerp(0f, 4f, (arrowCycle - 0.30f) / 0.32f) to 1f
                arrowCycle < 0.85f -> lerp(4f, 9f, (arrowCycle - 0.62f) / 0.23f) to 1f - (arrowCycle - 0.62f) / 0.23f
                else -> 9f to 0f
            }
            // tray stretches horizontally around the arrow's landing
            val trayScale = when {
                // The tray holds at 1 until 0.45, widens to 1.2 by 0.65, then eases back and
                // reaches 1 exactly at the wrap. At 0.55 its scale is 1.1.
                arrowCycle < 0.45f -> 1f
                arrowCycle < 0.65f -> lerp(1f, 1.2f, (arrowCycle - 0.45f) / 0.20f)
                else -> lerp(1.2f, 1f, (arrowCycle - 0.65f) / 0.35f)
            }

            // arrow + tray drawn in design units, positioned over the orb
            withTransform({
                // The translate applies before the scale, so a design point p lands at 44k + p*k.
                // The arrow's center x of 22 lands at 66k, the tile's center.
                translate(44f * k, 42f * k)
                scale(k, k, Offset.Zero)
            }) {
                translate(0f, arrowDy) {
                    drawPath(
                        arrowPath,
                        Brush.verticalGradient(listOf(Color(0xFFFF2F6D), Color(0xFFFF7A3A)), 5f, 27f),
                        alpha = arrowAlpha,
                        style = Stroke(5.4f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                    )
                }
                // The tray scales about its own midpoint, so it stretches evenly on both sides. At
                // 1.2 the 23-unit line spans 27.6 units.
                scale(trayScale, 1f, Offset(22f, 37.5f)) {
                    drawLine(Color(0xFFFF5A52), Offset(10.5f, 37.5f), Offset(33.5f, 37.5f), strokeWidth = 5.4f, cap = StrokeCap.Round)
                }
            }
        }
    }
}

// ---- floating chip --------------------------------------------------------------------------

@Composable
private fun GlassChip(icon: ImageVector, modifier: Modifier, startDelayMs: Int, periodMs: Int) {
    // FastForward starts each chip at once but as if startDelayMs had already passed. The chips
    // show different phases from the first frame instead of sitting still. dy moves up to 10dp and
    // back.
    val t = rememberInfiniteTransition(label = "chip")
    val dy by t.animateFloat(
        0f, -10f,
        infiniteRepeatable(
            tween(periodMs, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
            initialStartOffset = StartOffset(startDelayMs, StartOffsetType.FastForward),
        ),
        label = "chipDy",
    )
    val shape = RoundedCornerShape(16.dp)
    // Translation inside graphicsLayer moves only the drawn chip, so its layout position and size
    // stay fixed while it bobs.
    Box(
        modifier
            .graphicsLayer { translationY = dy.dp.toPx() }
            .size(48.dp)
            .background(Color.White.copy(alpha = 0.14f), shape)
            .border(1.dp, Color.White.copy(alpha = 0.30f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // A null description marks the icon as decorative.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Color.White)
    }
}

// ---- shared 0->1 entrance driver -------------------------------------------------------------

@Composable
private fun rememberEntrance(
    delayMs: Int,
    durationMs: Int = 800,
    easing: Easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f),
): State<Float> {
    // Keyed on Unit, the effect runs once per entry into composition. Later changes to delayMs,
    // durationMs or easing do not restart it.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        delay(delayMs.toLong())
        anim.animateTo(1f, tween(durationMs, easing = easing))
    }
    // Callers get a read-only State that starts at 0 and reaches 1 when the tween ends. With an
    // overshooting easing it can pass 1 on the way.
    return anim.asState()
}
