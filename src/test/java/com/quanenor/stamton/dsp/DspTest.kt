/*
 * Tests the dsp code on the plain JVM. PitchDetector is fed ToneSynth notes with several harmonic
 * mixes, and Music's MIDI numbering, labels and cent arithmetic are checked. Tunings.nearestString
 * and its tie rule, Smoother's hold and jump behavior, and Settings' clamping of a stale tuning
 * index are covered too.
 */
package com.quanenor.stamton.dsp

import com.quanenor.stamton.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random

class DspTest {
    private val rate = 48_000

    /** Detects one ToneSynth note, as the tuner's detector for that range does. */
    private fun detect(d: PitchDetector, note: String, harmonics: DoubleArray): Double {
        // The note is synthesized for half a second and detected from its start. The detector's
        // error is returned in cents against the exact frequency, so callers can allow ±3 cents.
        val f = Music.freq(Music.parse(note))
        val sig = ToneSynth.string(f, rate, 0.5, harmonics)
        val found = d.detect(sig).frequency
        assertTrue("$note: no pitch", found > 0)
        return Music.cents(found, f)
    }

    @Test fun detectorFindsTheFundamentalAcrossBassAndGuitar() {
        // The bass detector's 25 Hz floor and 2048-sample window reach B0, near 30.9 Hz. The
        // guitar detector stops at 60 Hz with a 1024-sample window.
        val bass = PitchDetector(rate, minFreq = 25.0, windowSize = 2048)
        val guitar = PitchDetector(rate, minFreq = 60.0, windowSize = 1024)
        val plucked = doubleArrayOf(1.0, 0.6, 0.35, 0.25, 0.15, 0.1)
        // A weak fundamental under a strong second partial is still read at the fundamental.
        val rich = doubleArrayOf(0.6, 1.0, 0.7, 0.4, 0.3, 0.2)
        for (h in listOf(plucked, rich)) {
            for (n in listOf("B0", "E1", "A1", "D2", "G2")) assertEquals(n, 0.0, detect(bass, n, h), 3.0)
            for (n in listOf("D2", "E2", "A2", "D3", "G3", "B3", "E4", "E5")) assertEquals(n, 0.0, detect(guitar, n, h), 3.0)
        }
    }

    /**
     * Both pure zeros and Gaussian noise from a fixed seed must report frequency 0, not a spurious
     * pitch.
     */
    @Test fun detectorReportsSilenceAndNoiseAsNoPitch() {
        val d = PitchDetector(rate, minFreq = 60.0, windowSize = 1024)
        assertEquals(0.0, d.detect(FloatArray(8192)).frequency, 0.0)
        val rnd = Random(7)
        val noise = FloatArray(8192) { (0.3 * rnd.nextGaussian()).toFloat() }
        assertEquals(0.0, d.detect(noise).frequency, 0.0)
    }

    /**
     * MIDI numbers follow E2 = 40 and 57 = 220 Hz. Flats equal their sharps, letter case is
     * ignored, and −1 is labelled "B-2".
     */
    @Test fun musicParsesLabelsAndMeasures() {
        assertEquals(40, Music.parse("E2"))
        assertEquals(Music.parse("F#2"), Music.parse("Gb2"))
        assertEquals(34, Music.parse("Bb1"))
        assertEquals(Music.parse("E1"), Music.parse("e1"))
        assertEquals("C♯4", Music.label(61))
        assertEquals("B-2", Music.label(-1))
        assertEquals(220.0, Music.freq(57), 1e-9)
        assertEquals(100.0, Music.cents(440.0 * Math.pow(2.0, 1 / 12.0), 440.0), 1e-9)
        assertEquals(-1200.0, Music.cents(220.0, 440.0), 1e-9)
    }

    /**
     * Standard tuning starts E2, A2, so 80 Hz goes to string 0 and 112 Hz to string 1. 1000 Hz
     * clamps to the highest string, index 5, and a tuning without strings returns −1.
     */
    @Test fun nearestStringFollowsTheFrequencyAndCalibration() {
        val standard = Tunings.GUITAR[0]
        assertEquals(0, Tunings.nearestString(standard, 80.0, 440.0))
        assertEquals(1, Tunings.nearestString(standard, 112.0, 440.0))
        assertEquals(5, Tunings.nearestString(standard, 1000.0, 440.0))
        // Equal distance in cents keeps the lower string.
        val mid = Math.sqrt(Music.freq(40) * Music.freq(45))
        assertEquals(0, Tunings.nearestString(standard, mid, 440.0))
        assertEquals(-1, Tunings.nearestString(Tunings.CHROMATIC[0], 440.0, 440.0))
    }

    /**
     * The smoother holds its last value through eight zero pushes and clears on the ninth. A jump
     * over 80 cents resets it to the new frequency, while a small step only eases toward it.
     */
    @Test fun smootherHoldsThenClearsAndResetsOnAJump() {
        val s = Smoother()
        assertEquals(110.0, s.push(110.0), 1e-9)
        repeat(8) { assertEquals(110.0, s.push(0.0), 1e-9) }
        assertEquals(0.0, s.push(0.0), 0.0)
        s.push(110.0); s.push(110.0)
        // A semitone up is more than 80 cents: the new note is taken at once.
        assertEquals(116.54, s.push(116.54), 1e-9)
        // A small step moves only part of the way.
        val next = s.push(117.0)
        assertTrue(next > 116.54 && next < 117.0)
    }

    /**
     * An index past the end clamps to the last tuning, and a negative index clamps to the first.
     */
    @Test fun settingsClampAStaleTuningIndex() {
        assertEquals(Tunings.BASS.last(), Settings(Instrument.BASS, tuningIndex = 6).tuning)
        assertEquals(Tunings.GUITAR[0], Settings(tuningIndex = -3).tuning)
        assertEquals(Tunings.GUITAR[1], Settings(Instrument.ELECTRIC, 1).tuning)
    }
}
