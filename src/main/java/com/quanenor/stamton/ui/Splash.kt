package com.quanenor.stamton.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Runs in order: animates to 1f over 700 ms, waits holdMs, then calls onDone.
 */
suspend fun animateSplash(a: Animatable<Float, AnimationVector1D>, holdMs: Long, onDone: () -> Unit) {
    a.animateTo(1f, tween(700))
    delay(holdMs)
    onDone()
}
