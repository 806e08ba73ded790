/*
 * Holds the user's tuner preferences and resolves the selected tuning from the current
 * instrument's list.
 */
package com.quanenor.stamton

import com.quanenor.stamton.dsp.Instrument
import com.quanenor.stamton.dsp.Tuning
import com.quanenor.stamton.dsp.Tunings

data class Settings(
    val instrument: Instrument = Instrument.ACOUSTIC,
    val tuningIndex: Int = 0,
    val auto: Boolean = true,
    val manualString: Int = 0,
    val a4: Int = 440,
    val haptics: Boolean = true
) {
    val tuning: Tuning
        get() {
            val list = Tunings.forInstrument(instrument)
            // A stale stored index is clamped, so index 7 with three tunings gives the last one.
            return list[tuningIndex.coerceIn(0, list.lastIndex)]
        }
}
