/*
 * Holds the app's fixed colour palette and two vertical gradient brushes that the theme, the
 * splash and the tuner icon draw from. Every colour is an ARGB literal with full alpha.
 */
package com.quanenor.stamton.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Vintage {
    val brass = Color(0xFFD4AF6A)
    val brassLight = Color(0xFFF5DFA8)
    val brassDark = Color(0xFF7E5E2A)
    val cream = Color(0xFFF1E6C8)
    val ink = Color(0xFF2A1F16)
    val inkSoft = Color(0xFF5A4632)
    val leather = Color(0xFF1A120C)

    val amber = Color(0xFFFFB047)
    val green = Color(0xFF8CFF7A)
    val greenDeep = Color(0xFF2E9E3A)
    val red = Color(0xFFB8332A)

    /** Brushed-brass gradient, and a gold gradient for text. */
    val brassBrush = Brush.verticalGradient(
        listOf(brassLight, brass, brassDark, brass),
    )
    /**
     * Runs from light at the top to dark at the bottom; Splash uses it to paint its title.
     */
    val goldText = Brush.verticalGradient(
        listOf(Color(0xFFFFF0C2), Color(0xFFE2BC6E), Color(0xFFA77C34)),
    )
}
