/*
 * Holds one detection: frequency in Hz, with 0.0 meaning no pitch, plus clarity and RMS.
 */
package com.quanenor.stamton.dsp

data class PitchResult(val frequency: Double, val clarity: Double, val rms: Double)
