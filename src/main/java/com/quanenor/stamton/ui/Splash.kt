/*
 * Shows three stacked brand texts on the leather colour, fades them from invisible to opaque,
 * holds, then calls onDone. Splash owns the Animatable and starts animateSplash once. The column
 * reads a.value inside graphicsLayer, so each animation frame changes only the layer's alpha.
 */
package com.quanenor.stamton.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.quanenor.stamton.R
import kotlinx.coroutines.delay

/**
 * Steps run in order: a 700 ms tween to 1, then a wait of holdMs, then onDone; if the coroutine is
 * cancelled first, onDone is never called.
 */
suspend fun animateSplash(a: Animatable<Float, AnimationVector1D>, holdMs: Long, onDone: () -> Unit) {
    a.animateTo(1f, tween(700))
    delay(holdMs)
    onDone()
}

/**
 * The brand on leather: fades in with the value that [animateSplash] drives, then hands over.
 */
@Composable
fun Splash(onDone: () -> Unit) {
    // remember keeps one Animatable across recompositions, so the fade does not restart from 0.
    val a = remember { Animatable(0f) }
    // The Unit key starts the effect once per entry into composition; with a hold of 800 ms,
    // onDone fires about 1.5 s after the splash first appears.
    LaunchedEffect(Unit) { animateSplash(a, 800, onDone) }
    // graphicsLayer comes after background, so the leather background stays fully opaque and only
    // the texts fade.
    Column(
        Modifier.fillMaxSize().background(Vintage.leather).graphicsLayer { alpha = a.value },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.brand_first).uppercase(),
            color = Vintage.brass, fontSize = 13.sp, fontFamily = cinzel, letterSpacing = 6.sp,
        )
        Text(
            stringResource(R.string.app_name),
            style = TextStyle(brush = Vintage.goldText),
            fontSize = 48.sp, fontStyle = FontStyle.Italic,
            fontWeight = FontWeight.Black, fontFamily = playfair,
        )
        Text(
            stringResource(R.string.brand_last).uppercase(),
            color = Vintage.cream, fontSize = 12.sp, fontFamily = oldStandard, letterSpacing = 4.sp,
        )
    }
}
