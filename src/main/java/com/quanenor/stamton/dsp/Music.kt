package com.quanenor.stamton.dsp

import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/** Equal-temperament helpers. */
object Music {
    val NAMES = arrayOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

    /**
     * MIDI 69 gives a4 and each semitone is a factor of 2^(1/12), e.g. MIDI 57 gives 220 Hz.
     */
    fun freq(midi: Int, a4: Double = 440.0): Double = a4 * 2.0.pow((midi - 69) / 12.0)

    /** Fractional MIDI number for a frequency (69 == A4 at [a4]). */
    fun midiFloat(f: Double, a4: Double = 440.0): Double = 69 + 12 * log2(f / a4)
    fun nearestMidi(f: Double, a4: Double = 440.0): Int = midiFloat(f, a4).roundToInt()
    fun cents(f: Double, target: Double): Double = 1200 * log2(f / target)

    /**
     * The double modulo keeps the index within 0..11 for negative numbers, e.g. -1 gives "B".
     */
    fun name(midi: Int): String = NAMES[((midi % 12) + 12) % 12]
    /**
     * MIDI 60 gives octave 4 (C4); floorDiv makes -1 give -2.
     */
    fun octave(midi: Int): Int = Math.floorDiv(midi, 12) - 1
    fun label(midi: Int): String = "${name(midi)}${octave(midi)}"

    /** Parse "F#2", "Bb1", "e1" → MIDI. First letter case-insensitive, b/♭ = flat, #/♯ = sharp. */
    fun parse(s: String): Int {
        // Example: "Bb1" is 11 - 1 = 10 semitones, so (1 + 1) * 12 + 10 = 34. An empty string or
        // non-numeric octave throws.
        val letters = "C D EF G A B"  // index == semitone above C
        val up = s[0].uppercaseChar()
        var semis = letters.indexOf(up)
        var i = 1
        while (i < s.length && (s[i] == '#' || s[i] == 'b' || s[i] == '♯' || s[i] == '♭')) {
            semis += (if (s[i] == '#' || s[i] == '♯') 1 else -1); i++
        }
        val oct = s.substring(i).toInt()
        return (oct + 1) * 12 + semis
    }
}
