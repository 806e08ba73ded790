/*
 * Draws a vintage tuner dial from a cents offset: a static dial image lies underneath, and a
 * Canvas on top paints the glow, scale, text, lamps, needle, hub and glass effects, all clipped to
 * the dial circle. A frame loop started once per composition moves a spring-driven needle angle
 * toward a target taken from cents and active. Because the canvas reads that angle state, each
 * write in the loop triggers a redraw. The private helpers paint the needle, lamps and centred
 * text through the native canvas.
 */
package com.quanenor.stamton.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.core.content.res.ResourcesCompat
import com.quanenor.stamton.R
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Vintage tuning gauge — a dial face with engraved scale marks, lamps and a needle,
 * drawn with Compose. A spring solver gives the needle a physical, "analog" response.
 */
@Composable
fun VintageGauge(
    cents: Double,
    active: Boolean,
    inTune: Boolean,
    note: String,
    octave: String,
    brandLine: String,
    centsLabel: String,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Each typeface is loaded once per composition and falls back to Typeface.SERIF when the
    // lookup yields null.
    val engraved = remember { ResourcesCompat.getFont(ctx, R.font.oldstandard_bold) ?: Typeface.SERIF }
    val serif = remember { ResourcesCompat.getFont(ctx, R.font.playfair) ?: Typeface.SERIF }
    val caps = remember { ResourcesCompat.getFont(ctx, R.font.cinzel) ?: Typeface.SERIF }

    // One cent maps to one degree of needle rotation, so 12.5 cents becomes 12.5°, and the target
    // is limited to ±54°. While inactive, the needle rests at -56°, just inside the -58° stop
    // enforced in the loop.
    val targetAngle = if (active) cents.toFloat().coerceIn(-54f, 54f) else -56f
    // The long-lived loop below reads these holders, so new targets and activity changes reach it
    // without restarting it and without losing the needle's velocity.
    val targetState = rememberUpdatedState(targetAngle)
    val activeState = rememberUpdatedState(active)

    // Starts at the rest angle so the needle does not jump on first appearance.
    var angle by remember { mutableFloatStateOf(-56f) }

    LaunchedEffect(Unit) {
        var vel = 0f
        var last = 0L
        while (true) {
            // The first frame assumes 16 ms. Later gaps are limited to 0.1 s, so a stalled frame
            // cannot fling the needle.
            withFrameNanos { now ->
                val dt = if (last == 0L) 0.016f else ((now - last) / 1_000_000_000f).coerceIn(0f, 0.1f)
                last = now
                // Spring toward target: stiff + lightly-damped while tracking,
                // softer + more heavily damped while inactive.
                val k = if (activeState.value) 110f else 18f
                val z = if (activeState.value) 0.5f else 0.7f
                // z is a damping ratio, because 2·sqrt(k) is critical damping for unit mass.
                // Tracking gives c = 2·0.5·sqrt(110) ≈ 10.5, and rest gives c = 1.4·sqrt(18) ≈
                // 5.9.
                val c = 2f * z * sqrt(k)
                var t = dt
                // The frame time is split into steps of at most 8 ms to keep the integration
                // stable at high stiffness: a 20 ms frame runs steps of 8, 8 and 4 ms.
                while (t > 0f) {
                    val h = minOf(t, 0.008f)
                    // Velocity is updated first and the new velocity then moves the angle, which
                    // is semi-implicit Euler.
                    val accel = (targetState.value - angle) * k - vel * c
                    vel += accel * h
                    angle += vel * h
                    t -= h
                }
                // Hard stops at ±58° reverse the velocity and keep 30% of it, giving a small
                // bounce off the pin.
                if (angle < -58f) { angle = -58f; vel = -vel * 0.3f }
                if (angle > 58f) { angle = 58f; vel = -vel * 0.3f }
            }
        }
    }

    val glowColor by animateColorAsState(
        if (inTune) Vintage.green else Vintage.amber, tween(350), label = "glow",
    )
    // The glow strength steps from 0.35 when idle to 0.65 when active and 1 when in tune, and it
    // scales the glow alphas below.
    val glowAmt by animateFloatAsState(
        if (inTune) 1f else if (active) 0.65f else 0.35f, tween(400), label = "amt",
    )
    // Fades the note and octave text to 18% opacity while inactive.
    val noteAlpha by animateFloatAsState(if (active) 1f else 0.18f, tween(300), label = "na")

    // Box paints its children in order, so the Canvas lies over the dial image.
    Box(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.TopStart,
    ) {
        // Dial artwork, drawn beneath the canvas layers.
        Image(
            painter = painterResource(R.drawable.dial_face),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )

        Canvas(modifier = Modifier.fillMaxSize()) {
            val size = this.size.minDimension
            // The glass radius is 80.5% of half the shorter side, and every other size below is a
            // fraction of it, so the drawing scales with the view.
            val fr = size / 2f * 0.805f
            val center = Offset(this.size.width / 2f, this.size.height / 2f)
            // Shared geometry for the layers below.
            val clip = Path().apply { addOval(Rect(center, fr)) }
            // The needle pivots 0.46·fr below the dial centre, so the scale arc of radius ra sits
            // in the upper part of the glass.
            val pivot = Offset(center.x, center.y + fr * 0.46f)
            val ra = fr * 0.92f

            // The whole glass face is clipped to the dial circle, so nothing paints outside the glass.
            clipPath(clip, ClipOp.Intersect) {
                // Status glow around the centre.
                drawRect(
                    brush = Brush.radialGradient(
                        listOf(
                            glowColor.copy(alpha = 0.3f * glowAmt),
                            glowColor.copy(alpha = 0.1f * glowAmt),
                            Color.Transparent,
                        ),
                        center = Offset(center.x, center.y + fr * 0.10f),
                        radius = fr * 1.05f,
                    ),
                )

                // --- Coloured scale bands (painted behind the ticks) ---
                fun band(from: Float, to: Float, col: Color, w: Float, r: Float) = drawArc(
                    color = col, startAngle = -90f + from, sweepAngle = to - from, useCenter = false,
                    topLeft = pivot - Offset(r, r), size = Size(r * 2, r * 2), style = Stroke(width = w),
                )
                // drawArc measures angles clockwise from three o'clock, so -90 + from puts 0 cents
                // straight up. This green band covers ±5 cents and the red bands cover 30 to 50
                // cents on each side.
                band(-5f, 5f, Vintage.greenDeep.copy(alpha = 0.85f), fr * 0.035f, ra - fr * 0.02f)
                band(-50f, -30f, Vintage.red.copy(alpha = 0.7f), fr * 0.018f, ra - fr * 0.02f)
                band(30f, 50f, Vintage.red.copy(alpha = 0.7f), fr * 0.018f, ra - fr * 0.02f)

                // --- Scale ticks (±50¢ across the top arc) ---
                // An arc from -140° sweeping 100° spans -50 to +50 cents around the vertical.
                drawArc(
                    color = Vintage.ink, startAngle = -140f, sweepAngle = 100f, useCenter = false,
                    topLeft = pivot - Offset(ra, ra), size = Size(ra * 2, ra * 2), style = Stroke(width = fr * 0.006f),
                )
                // Ticks fall every 2 cents from -50 to +50, and every multiple of 10 becomes a
                // long, thicker, labelled major tick.
                var t = -50
                while (t <= 50) {
                    val major = t % 10 == 0
                    val medium = (t % 10 != 0 && t % 5 == 0)
                    val len = when { major -> fr * 0.085f; medium -> fr * 0.06f; else -> fr * 0.035f }
                    val a = Math.toRadians(t.toDouble())
                    val dx = sin(a).toFloat()
                    // (sin a, -cos a) points straight up at 0° and leans right for positive cents,
                    // matching the clockwise rotation used for the needle.
                    val dy = -cos(a).toFloat()
                    drawLine(
                        color = Vintage.ink,
                        start = pivot + Offset(dx, dy) * ra,
                        end = pivot + Offset(dx, dy) * (ra + len),
                        strokeWidth = if (major) fr * 0.011f else fr * 0.006f,
                        cap = StrokeCap.Butt,
                    )
                    if (major) {
                        // Positive labels get an explicit plus sign, and the 0 label is drawn
                        // larger than the others.
                        val label = if (t > 0) "+$t" else "$t"
                        drawText(label, pivot + Offset(dx, dy) * (ra + fr * 0.15f), fr * (if (t == 0) 0.095f else 0.075f), engraved, Vintage.ink, 0f)
                    }
                    t += 2
                }
                // The flat and sharp signs sit at ±58°, just past the ±50 ends of the scale.
                drawText("♭", pivot + Offset(sin(Math.toRadians(-58.0)).toFloat(), -cos(Math.toRadians(-58.0)).toFloat()) * (ra + fr * 0.02f), fr * 0.13f, serif, Vintage.inkSoft, 0f)
                drawText("♯", pivot + Offset(sin(Math.toRadians(58.0)).toFloat(), -cos(Math.toRadians(58.0)).toFloat()) * (ra + fr * 0.02f), fr * 0.13f, serif, Vintage.inkSoft, 0f)

                drawText(centsLabel, Offset(center.x, pivot.y - ra * 0.7f), fr * 0.06f, caps, Vintage.inkSoft, 0.25f)
                drawText(brandLine, Offset(center.x, center.y + fr * 0.80f), fr * 0.055f, caps, Vintage.inkSoft.copy(alpha = 0.8f), 0.30f)

                // The note is centred just below the dial centre. The octave is shifted right by
                // 0.1·fr for each extra character in the note, so a two-character note moves it
                // further right than a single letter does.
                drawText(note, Offset(center.x - fr * 0.03f, center.y + fr * 0.20f), fr * 0.36f, serif, Vintage.ink.copy(alpha = noteAlpha), 0f)
                if (octave.isNotEmpty()) {
                    drawText(octave, Offset(center.x + fr * 0.17f + (note.length - 1) * fr * 0.1f, center.y + fr * 0.26f), fr * 0.12f, serif, Vintage.inkSoft.copy(alpha = noteAlpha), 0f)
                }

                // Lamps
                val ly = center.y + fr * 0.66f
                // The side lamps light only when active, not in tune, and more than 3 cents off.
                // Between -3 and 3 cents without inTune, neither side lamp lights.
                val low = active && !inTune && cents < -3
                val high = active && !inTune && cents > 3
                drawLamp(Offset(center.x - fr * 0.30f, ly), fr * 0.045f, Vintage.red, low)
                drawLamp(Offset(center.x, ly + fr * 0.02f), fr * 0.06f, Vintage.green, inTune)
                drawLamp(Offset(center.x + fr * 0.30f, ly), fr * 0.045f, Vintage.red, high)

                // Needle (cast shadow, then body) rotating about the pivot
                val len = ra + fr * 0.07f
                // The shadow is the same needle shifted down and right and drawn first, so the
                // body covers it.
                translate(fr * 0.025f, fr * 0.035f) {
                    drawNeedle(pivot, angle, len, fr, Color.Black.copy(alpha = 0.22f), shadow = true)
                }
                drawNeedle(pivot, angle, len, fr, Vintage.ink, shadow = false)

                // Brass hub on top of the needle
                drawCircle(Color.Black.copy(alpha = 0.3f), fr * 0.085f, pivot + Offset(fr * 0.015f, fr * 0.02f))
                // The highlight centre is offset up and left of the pivot to suggest light falling
                // from that side.
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Vintage.brassLight, Vintage.brass, Vintage.brassDark),
                        center = pivot - Offset(fr * 0.025f, fr * 0.03f),
                        radius = fr * 0.09f,
                    ),
                    radius = fr * 0.08f,
                    center = pivot,
                )
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.8f), Color.Transparent),
                        center = pivot - Offset(fr * 0.025f, fr * 0.03f), radius = fr * 0.03f,
                    ),
                    radius = fr * 0.03f, center = pivot - Offset(fr * 0.025f, fr * 0.03f),
                )

                // Vignette + glass highlight
                drawCircle(
                    brush = Brush.radialGradient(
                        0.8f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.45f),
                        center = center, radius = fr,
                    ),
                    radius = fr, center = center,
                )
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.22f), Color.Transparent),
                        center = center - Offset(fr * 0.45f, fr * 0.55f), radius = fr * 0.75f,
                    ),
                    radius = fr, center = center,
                )

                // Glass sheen sweep
                val sweep = Path().apply {
                    // Two cubic curves leave from and return to the same left point, giving a
                    // closed crescent across the upper glass.
                    moveTo(center.x - fr * 0.95f, center.y - fr * 0.05f)
                    cubicTo(center.x - fr * 0.85f, center.y - fr * 0.85f, center.x + fr * 0.1f, center.y - fr * 1.05f, center.x + fr * 0.65f, center.y - fr * 0.8f)
                    cubicTo(center.x + fr * 0.05f, center.y - fr * 0.88f, center.x - fr * 0.7f, center.y - fr * 0.65f, center.x - fr * 0.95f, center.y - fr * 0.05f)
                    close()
                }
                drawPath(sweep, Brush.linearGradient(
                    listOf(Color.White.copy(alpha = 0.28f), Color.White.copy(alpha = 0.02f)),
                    start = Offset(center.x - fr, center.y - fr), end = Offset(center.x + fr * 0.3f, center.y),
                ))
            }

            // Subtle highlight arc along the upper-left rim
            drawArc(
                color = Color.White.copy(alpha = 0.25f), startAngle = 200f, sweepAngle = 70f, useCenter = false,
                topLeft = center - Offset(fr * 0.99f, fr * 0.99f), size = Size(fr * 1.98f, fr * 1.98f),
                style = Stroke(width = fr * 0.012f, cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Draws the needle pointing straight up from the pivot and rotates the whole shape by angleDeg
 * about the pivot, where positive angles lean it right. The shaft tapers from 0.036·fr wide at the
 * pivot to 0.008·fr at the tip. A counterweight extends 0.17·fr below the pivot, and a red tip of
 * 0.13·fr is painted only when the needle is not a shadow, so the shadow stays one flat colour.
 */
private fun DrawScope.drawNeedle(pivot: Offset, angleDeg: Float, len: Float, fr: Float, col: Color, shadow: Boolean) {
    rotate(angleDeg, pivot) {
        // Shaft (slightly tapered)
        val shaft = Path().apply {
            moveTo(pivot.x - fr * 0.018f, pivot.y)
            lineTo(pivot.x - fr * 0.004f, pivot.y - len)
            lineTo(pivot.x + fr * 0.004f, pivot.y - len)
            lineTo(pivot.x + fr * 0.018f, pivot.y)
            close()
        }
        drawPath(shaft, col)
        // Counterweight
        val cw = Path().apply {
            moveTo(pivot.x - fr * 0.03f, pivot.y)
            lineTo(pivot.x - fr * 0.02f, pivot.y + fr * 0.17f)
            lineTo(pivot.x + fr * 0.02f, pivot.y + fr * 0.17f)
            lineTo(pivot.x + fr * 0.03f, pivot.y)
            close()
        }
        drawPath(cw, col)
        if (!shadow) {
            // Red tip
            drawLine(Vintage.red, Offset(pivot.x, pivot.y - len), Offset(pivot.x, pivot.y - len + fr * 0.13f), strokeWidth = fr * 0.009f)
        }
    }
}

/**
 * Layers a lamp from back to front: a brass socket 1.35 times the glass radius, a halo 4 times the
 * radius when lit, and then the glass itself. The glass shows a bright gradient when lit, or the
 * tinted colour composited over a fixed dark background when off. A specular dot is always drawn
 * on top and is brighter when the lamp is on.
 */
private fun DrawScope.drawLamp(c: Offset, r: Float, col: Color, on: Boolean) {
    // socket
    drawCircle(
        brush = Brush.radialGradient(listOf(Vintage.brassLight, Vintage.brassDark), center = c - Offset(r * 0.4f, r * 0.4f), radius = r * 1.8f),
        radius = r * 1.35f, center = c,
    )
    // halo when lit
    if (on) {
        drawCircle(
            brush = Brush.radialGradient(listOf(col.copy(alpha = 0.55f), Color.Transparent), center = c, radius = r * 4f),
            radius = r * 4f, center = c,
        )
    }
    // glass
    drawCircle(
        brush = Brush.radialGradient(
            if (on) listOf(Color.White, col, col.copy(alpha = 0.9f))
            else listOf(col.copy(alpha = 0.35f).compositeOver(Color(0xFF2A2018)), Color(0xFF1C140E)),
            center = c - Offset(r * 0.3f, r * 0.3f), radius = r * 1.3f,
        ),
        radius = r, center = c,
    )
    drawCircle(Color.White.copy(alpha = if (on) 0.7f else 0.25f), r * 0.25f, c - Offset(r * 0.35f, r * 0.35f))
}

/** Source-over composite of a translucent colour over an opaque background. */
private fun Color.compositeOver(bg: Color): Color {
    // Each channel is mixed by alpha and the result is opaque: at alpha 0.35 the mix is 35% of
    // this colour and 65% of the background.
    val a = alpha
    return Color(red * a + bg.red * (1 - a), green * a + bg.green * (1 - a), blue * a + bg.blue * (1 - a), 1f)
}

/**
 * Draws text through android.graphics because the caller needs custom typefaces and letter
 * spacing. A new Paint is built on every call.
 */
private fun DrawScope.drawText(
    text: String,
    center: Offset,
    sizePx: Float,
    tf: Typeface,
    col: Color,
    spacing: Float = 0f,
) {
    val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = tf
        textSize = sizePx
        // Converts Compose's 0–1 float channels to 0–255 integers by truncation.
        color = android.graphics.Color.argb(
            (col.alpha * 255).toInt(),
            (col.red * 255).toInt(), (col.green * 255).toInt(), (col.blue * 255).toInt(),
        )
        textAlign = Paint.Align.CENTER
        letterSpacing = spacing
    }
    val metrics = p.fontMetrics
    // Align.CENTER centres the text horizontally. Shifting the baseline by -(ascent + descent)/2
    // centres the glyph box vertically: with an ascent of -80 and a descent of 20, the baseline
    // lands 30 px below the requested point.
    drawContext.canvas.nativeCanvas.drawText(text, center.x, center.y - (metrics.ascent + metrics.descent) / 2f, p)
}
