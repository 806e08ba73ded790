package com.quanenor.stamton.dsp

import java.util.Random
import kotlin.math.exp

/**
 * Pure (platform-free) plucked-string synthesis.
 */
object ToneSynth {

    /**
     * A plucked string: weighted partials with optional stiffness inharmonicity,
     * a 5 ms attack ramp followed by an exponential decay, and optional Gaussian
     * noise.
     *
     * Deterministic for a given seed.
     */
    fun string(
        freq: Double, rate: Int, seconds: Double,
        harmonics: DoubleArray = doubleArrayOf(1.0, 0.6, 0.35, 0.25, 0.15, 0.1),
        decay: Double = 1.2, inharmonicity: Double = 0.0,
        noise: Double = 0.0, seed: Long = 1L,
    ): FloatArray {
        // For example, 48000 * 2.5 = 120000 samples.
        val n = (rate * seconds).toInt()
        val out = FloatArray(n)
        // A seeded java.util.Random gives the same noise for the same seed.
        val rnd = Random(seed)

        var norm = 0.0
        // Dividing by the weight sum keeps |s / norm| ≤ 1, so the noiseless output peaks at 0.6.
        for (a in harmonics) norm += a

        for (i in 0 until n) {
            val t = i / rate.toDouble()
            var s = 0.0
            for (h in harmonics.indices) {
                val k = h + 1
                // Partial k sits at k·f·√(1 + B·k²); B = 0 gives exact multiples.
                val f = k * freq * kotlin.math.sqrt(1 + inharmonicity * k * k)
                s += harmonics[h] * kotlin.math.sin(TWO_PI * f * t + h)
            }
            // t * 200 reaches 1 at t = 0.005 s, which is the 5 ms attack.
            val env = exp(-t * decay) * minOf(1.0, t * 200)
            out[i] = (0.6 * env * s / norm + noise * rnd.nextGaussian()).toFloat()
        }
        return out
    }

    fun reference(freq: Double, rate: Int, seconds: Double = 2.5): ShortArray {
        // Below 100 Hz the second partial is emphasised over the fundamental.
        val h = if (freq < 100) doubleArrayOf(0.5, 1.0, 0.8, 0.5, 0.3, 0.2)
                else doubleArrayOf(1.0, 0.5, 0.25, 0.12)
        val raw = string(freq, rate, seconds, harmonics = h, decay = 0.6)
        val n = raw.size

        // Linear fade to zero over the final 150 ms so the tone does not end
        // with a hard step.
        val rel = (rate * 0.15).toInt()
        val ss = ShortArray(n)
        for (i in 0 until n) {
            val r = if (i <= n - rel) 1.0 else (n - i) / rel.toDouble()
            // A 0.6 peak times 1.4 reaches 0.84 of full scale. The clamp is symmetric at ±32767,
            // so -32768 never occurs.
            ss[i] = (raw[i] * r * 1.4 * Short.MAX_VALUE).toInt()
                .coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return ss
    }

    private const val TWO_PI = 2.0 * kotlin.math.PI
}
