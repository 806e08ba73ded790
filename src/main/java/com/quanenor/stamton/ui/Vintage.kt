package com.quanenor.stamton.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * ARGB colours with full alpha; the theme's colour scheme draws on these.
 */
object Vintage {
    val Brass = Color(0xFFD4AF6A)
    val BrassLight = Color(0xFFF5DFA8)
    val BrassDark = Color(0xFF7E5E2A)
    val Cream = Color(0xFFF1E6C8)
    val Ink = Color(0xFF2A1F16)
    val InkSoft = Color(0xFF5A4632)
    val Leather = Color(0xFF1A120C)

    val Amber = Color(0xFFFFB047)
    val Green = Color(0xFF8CFF7A)
    val GreenDeep = Color(0xFF2E9E3A)
    val Red = Color(0xFFB8332A)

    /** Brushed-brass gradient, and a gold gradient for text. */
    val brassBrush = Brush.verticalGradient(
        listOf(BrassLight, Brass, BrassDark, Brass),
    )
    /**
     * Stops run from lightest at the top to darkest at the bottom, evenly spaced.
     */
    val goldText = Brush.verticalGradient(
        listOf(Color(0xFFFFF0C2), Color(0xFFE2BC6E), Color(0xFFA77C34)),
    )
}
