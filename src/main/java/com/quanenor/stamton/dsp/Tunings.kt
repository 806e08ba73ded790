/*
 * Maps each instrument to its list of tunings and finds which open string a detected frequency
 * lies closest to. Each tuning is built once from note names turned into note numbers through
 * Music::parse. nearestString turns each string's note into a frequency against the given A4
 * reference and compares the gaps in cents.
 */
package com.quanenor.stamton.dsp

import kotlin.math.abs

object Tunings {

    // Acoustic and electric guitar share these.
    val GUITAR = listOf(
        t("standard", "E2", "A2", "D3", "G3", "B3", "E4"),
        t("drop_d", "D2", "A2", "D3", "G3", "B3", "E4"),
        t("dadgad", "D2", "A2", "D3", "G3", "A3", "D4"),
        t("open_g", "D2", "G2", "D3", "G3", "B3", "D4"),
        t("open_d", "D2", "A2", "D3", "F#3", "A3", "D4"),
        t("half_down", "Eb2", "Ab2", "Db3", "Gb3", "Bb3", "Eb4"),
        t("full_down", "D2", "G2", "C3", "F3", "A3", "D4"),
    )

    val BASS = listOf(
        t("bass4", "E1", "A1", "D2", "G2"),
        t("bass5", "B0", "E1", "A1", "D2", "G2"),
        t("bass_drop_d", "D1", "A1", "D2", "G2"),
    )

    /**
     * The chromatic tuning has no strings, so nearestString always returns -1 for it.
     */
    val CHROMATIC = listOf(Tuning("chromatic", emptyList()))

    private fun t(id: String, vararg names: String) =
        Tuning(id, names.map(Music::parse))

    fun forInstrument(i: Instrument) = when (i) {
        Instrument.ACOUSTIC, Instrument.ELECTRIC -> GUITAR
        Instrument.BASS -> BASS
        Instrument.CHROMATIC -> CHROMATIC
    }

    /** Index of the string nearest the detected frequency, or -1 if none. */
    fun nearestString(t: Tuning, f: Double, a4: Double): Int {
        var best = -1
        var bestC = Double.MAX_VALUE
        t.strings.forEachIndexed { i, note ->
            val c = abs(Music.cents(f, Music.freq(note, a4)))
            // abs makes flat and sharp gaps count alike, and the strict comparison keeps the lower
            // string when two gaps tie.
            if (c < bestC) {
                bestC = c
                best = i
            }
        }
        return best
    }
}
