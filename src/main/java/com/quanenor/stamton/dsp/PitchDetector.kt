/*
 * Estimates the fundamental frequency of the newest samples. detect low-pass filters and decimates
 * the tail of the input into a fixed analysis window. analyse then removes the mean and computes
 * the normalised square difference over a lag range set by minFreq and maxFreq. It refines each
 * positive lobe's peak by parabolic interpolation and picks the first peak within 90 % of the
 * highest. The nsdf and buf arrays are shared across calls, so one instance must not run on two
 * threads at once, and analyse changes the array it is given.
 */
package com.quanenor.stamton.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Decimation + NSDF (McLeod) with octave correction. The analysis scratch
 * buffers are preallocated and reused.
 */
class PitchDetector(
    val inputRate: Int,
    val minFreq: Double = 25.0,
    val maxFreq: Double = 1600.0,
    val windowSize: Int = 2048,
    val analysisRate: Int = 12_000,
) {
    var clarityThreshold = 0.8

    var minRms = 0.004

    /**
     * With 48000 Hz input and the 12000 Hz default, decimation is 4, so rate is 12000.
     */
    val decimation = maxOf(1, inputRate / analysisRate)
    val rate = inputRate.toDouble() / decimation   // effective analysis rate
    /**
     * For decimation 4 the cutoff is 0.1125 of the input rate, about 5400 Hz, which is below the
     * 6000 Hz Nyquist limit after decimation.
     */
    private val fir = lowpass(63, 0.45 / decimation)

    /**
     * At rate 12000 with the defaults, maxLag = min(1024, 480 + 2) = 482, and minLag = max(2, 7) =
     * 7.
     */
    private val maxLag = minOf(windowSize / 2, (rate / minFreq).toInt() + 2)
    private val minLag = maxOf(2, (rate / maxFreq).toInt())
    /**
     * With the defaults this is 2048 * 4 + 63 = 8255 input samples.
     */
    val inputWindow: Int get() = windowSize * decimation + fir.size

    private val nsdf = DoubleArray(maxLag + 1)
    private val buf = DoubleArray(windowSize)

    fun detect(input: FloatArray, length: Int = input.size): PitchResult {
        val start = maxOf(0, length - inputWindow)
        // FIR + decimate straight into the analysis window.
        var n = 0
        // Each output sample is the FIR over the 63 inputs ending just before i, so i <= length
        // keeps every read inside the valid input.
        var i = start + fir.size
        while (n < windowSize && i <= length) {
            var acc = 0.0
            val base = i - fir.size
            for (k in fir.indices) acc += fir[k] * input[base + k]
            buf[n++] = acc
            i += decimation
        }
        // Padding only clears stale data, because n is passed on and analyse reads just the first
        // n values.
        if (n < windowSize) java.util.Arrays.fill(buf, n, windowSize, 0.0)
        return analyse(buf, n)
    }

    fun analyse(x: DoubleArray, n: Int = x.size): PitchResult {
        var mean = 0.0
        for (j in 0 until n) mean += x[j]
        mean /= n
        var e = 0.0
        for (j in 0 until n) { x[j] -= mean; e += x[j] * x[j] }
        val rms = sqrt(e / n)
        // Returns no pitch for near-silence or for a window too short to hold two periods of
        // maxFreq.
        if (rms < minRms || n < minLag * 2) return PitchResult(0.0, 0.0, rms)

        val lagLimit = minOf(maxLag, n - 1)
        // NSDF
        for (tau in 0..lagLimit) {
            var r = 0.0; var m = 0.0
            val L = n - tau
            for (j in 0 until L) { val a = x[j]; val b = x[j + tau]; r += a * b; m += a * a + b * b }
            // Values fall between -1 and 1, and 1 means the signal repeats exactly at lag tau.
            nsdf[tau] = if (m > 0) 2 * r / m else 0.0
        }

        // Peaks = local maxima between positive-going zero crossings.
        val peaksTau = ArrayList<Double>(8)
        val peaksVal = ArrayList<Double>(8)
        var t = 1
        // The lobe around lag 0 is always near 1 and is skipped so that it is never taken as a
        // period.
        while (t < lagLimit && nsdf[t] > 0) t++   // skip lag 0
        while (t < lagLimit) {
            while (t < lagLimit && nsdf[t] <= 0) t++   // wait for + crossing
            var best = -1
            while (t < lagLimit && nsdf[t] > 0) {
                if (best < 0 || nsdf[t] > nsdf[best]) best = t
                t++
            }
            // best < lagLimit keeps nsdf[best + 1] in range for the parabolic fit; a lobe still
            // rising at lagLimit has no peak in range.
            if (best > 0 && best >= minLag && best < lagLimit && nsdf[best + 1] <= nsdf[best]) {
                val (pt, pv) = parabolic(best)
                peaksTau.add(pt); peaksVal.add(pv)
            }
        }
        if (peaksTau.isEmpty()) return PitchResult(0.0, 0.0, rms)

        // First peak within 90 % of the global max → fundamental, not octave up.
        val thr = peaksVal.max() * 0.9
        // For peaks 0.85 and 0.93, thr = 0.837, so the first peak is chosen as the fundamental
        // rather than its octave error.
        val idx = peaksVal.indexOfFirst { it >= thr }
        val clarity = peaksVal[idx]
        if (clarity < clarityThreshold) return PitchResult(0.0, clarity, rms)
        // A peak at tau 27.27 gives 12000 / 27.27, about 440 Hz.
        val f = rate / peaksTau[idx]
        if (f < minFreq || f > maxFreq) return PitchResult(0.0, clarity, rms)
        return PitchResult(f, clarity, rms)
    }

    private fun parabolic(t: Int): Pair<Double, Double> {
        val a = nsdf[t - 1]; val b = nsdf[t]; val c = nsdf[t + 1]
        val d = a - 2 * b + c
        if (d == 0.0) return t.toDouble() to b
        val off = 0.5 * (a - c) / d
        // Returns the vertex of the parabola through the three points, giving the sub-sample lag
        // and the interpolated height.
        return (t + off) to (b - 0.25 * (a - c) * off)
    }

    companion object {
        /** Windowed-sinc low-pass, normalised to unity DC gain. */
        fun lowpass(taps: Int, cutoff: Double): DoubleArray {
            val h = DoubleArray(taps)
            val m = (taps - 1) / 2.0
            var sum = 0.0
            for (i in 0 until taps) {
                val x = i - m
                val sinc = if (abs(x) < 1e-9) 2 * PI * cutoff else sin(2 * PI * cutoff * x) / x
                val w = 0.42 - 0.5 * cos(2 * PI * i / (taps - 1)) + 0.08 * cos(4 * PI * i / (taps - 1))
                h[i] = sinc * w; sum += h[i]
            }
            // After dividing by the sum, the taps add up to 1, so a constant input passes through
            // unchanged.
            for (i in 0 until taps) h[i] /= sum
            return h
        }
    }
}
