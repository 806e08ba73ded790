/*
 * One tuner result per analysed chunk; the defaults describe silence, with no note or string.
 */
package com.quanenor.stamton

data class Reading(
    val active: Boolean = false,
    val freq: Double = 0.0,
    val noteMidi: Int = -1,
    val cents: Double = 0.0,
    val stringIndex: Int = -1,   // index into tuning.strings (-1 = chromatic)
    val inTune: Boolean = false,
    val level: Float = 0f
)
