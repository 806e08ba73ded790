package com.quanenor.stamton.dsp

import kotlin.math.abs
import kotlin.math.pow

class Smoother(private val alpha: Double = 0.35, private val holdFrames: Int = 8) {
    private val hist = ArrayDeque<Double>()
    private var smoothed = 0.0
    private var missing = 0

    fun push(f: Double): Double {
        // A zero or negative value means no pitch. The last value is held for up to holdFrames
        // misses, then cleared.
        if (f <= 0) {
            missing++
            if (missing > holdFrames) { hist.clear(); smoothed = 0.0 }
            return smoothed
        }
        missing = 0
        // Jump of more than 80 cents → reset (transient / new note).
        if (smoothed > 0 && abs(Music.cents(f, smoothed)) > 80) { hist.clear(); smoothed = 0.0 }
        hist.addLast(f)
        // Median window of the last five pitches.
        if (hist.size > 5) hist.removeFirst()
        // With an even count this takes the upper middle value.
        val median = hist.sorted()[hist.size / 2]   // reject single spikes…
        // …then smooth in **log-frequency**: move a fraction alpha of the
        // distance in cents towards the median.
        smoothed = when {
            // The first pitch after a reset is taken as is. With alpha 0.35, a median 20 cents
            // away moves the value 7 cents.
            smoothed <= 0 -> median
            else -> smoothed * 2.0.pow(alpha * Music.cents(median, smoothed) / 1200.0)
        }
        return smoothed
    }

    fun reset() { hist.clear(); smoothed = 0.0; missing = 0 }
}
