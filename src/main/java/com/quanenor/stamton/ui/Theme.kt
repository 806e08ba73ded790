/*
 * Defines three font families and wraps content in a dark Material 3 theme built from the Vintage
 * palette. Playfair and Cinzel map several FontWeights onto one variable font file and set its
 * weight axis explicitly. oldStandard uses separate static files for regular and bold.
 */
package com.quanenor.stamton.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import com.quanenor.stamton.R

/**
 * The opt-in is required because variationSettings is an ExperimentalTextApi feature.
 */
@OptIn(ExperimentalTextApi::class)
val playfair = FontFamily(
    Font(R.font.playfair, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.playfair, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.playfair, FontWeight.Black, variationSettings = FontVariation.Settings(FontVariation.weight(900))),
)

/**
 * Cinzel's Normal weight sets the axis to 500 rather than 400, so its regular text is drawn
 * slightly heavier.
 */
@OptIn(ExperimentalTextApi::class)
val cinzel = FontFamily(
    Font(R.font.cinzel, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.cinzel, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Only Normal and Bold exist here, so Compose's font matching resolves any other requested weight
 * to one of these two files.
 */
val oldStandard = FontFamily(
    Font(R.font.oldstandard_regular, FontWeight.Normal),
    Font(R.font.oldstandard_bold, FontWeight.Bold),
)

@Composable
fun StamTonTheme(content: @Composable () -> Unit) {
    // Colour roles not set here keep darkColorScheme's defaults; surface and surfaceContainerLow
    // share one value.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Vintage.brass,
            onPrimary = Vintage.ink,
            secondary = Vintage.amber,
            background = Vintage.leather,
            onBackground = Vintage.cream,
            surface = Color(0xFF241911),
            onSurface = Vintage.cream,
            outline = Vintage.brassDark,
            surfaceContainer = Color(0xFF2B1F15),
            surfaceContainerLow = Color(0xFF241911),
        ),
        content = content,
    )
}
