/*
 * Feeds audio from the microphone or a synthetic demo tone through a rolling buffer into a pitch
 * detector and smoother, then publishes a Reading naming the nearest chromatic note or the target
 * string of the current tuning. Settings live in a StateFlow, are loaded at construction and are
 * saved to SharedPreferences on every edit. Changing instrument swaps the detector under the same
 * lock onAudio holds, so an analysis never sees a half-applied switch.
 */
package com.quanenor.stamton

import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel

import com.quanenor.stamton.audio.MicSource
import com.quanenor.stamton.audio.TonePlayer
import com.quanenor.stamton.dsp.Instrument
import com.quanenor.stamton.dsp.Music
import com.quanenor.stamton.dsp.PitchDetector
import com.quanenor.stamton.dsp.Smoother
import com.quanenor.stamton.dsp.ToneSynth
import com.quanenor.stamton.dsp.Tunings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.math.abs
import kotlin.math.pow

class TunerViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("tuner", Context.MODE_PRIVATE)

    /**
     * load() reads prefs, so prefs must be declared above this line.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<Settings> = _settings
    private val _reading = MutableStateFlow(Reading())
    val reading: StateFlow<Reading> = _reading

    private val mic = MicSource { chunk, n -> onAudio(chunk, n) }
    private val tone = TonePlayer()
    private val smoother = Smoother()

    /**
     * Volatile because edit replaces it while onAudio reads it; mic must exist first because its
     * rate sets the detector's sample rate.
     */
    @Volatile private var detector = makeDetector(_settings.value.instrument, mic.rate)
    /**
     * Bass and chromatic get a 25 Hz floor and a 2048-sample window for low notes; other
     * instruments use 60 Hz and 1024.
     */
    private fun makeDetector(i: Instrument, rate: Int) = PitchDetector(
        rate,
        minFreq = if (i == Instrument.BASS || i == Instrument.CHROMATIC) 25.0 else 60.0,
        windowSize = if (i == Instrument.BASS || i == Instrument.CHROMATIC) 2048 else 1024
    )

    // Rolling buffer so the detector always gets a full analysis window.
    private val ring = FloatArray(16384)
    /**
     * Count of valid samples at the front of ring; the newest is at ringFill - 1.
     */
    private var ringFill = 0

    fun startMic(): Boolean = mic.start()
    fun stopMic() = mic.stop()

    private var demoThread: Thread? = null
    fun startDemo(note: String, centsOff: Double, harmonicsRich: Boolean = true) {
        stopDemo()
        val rate = mic.rate
        // Detunes the note by centsOff, e.g. +10 cents multiplies the frequency by about 1.0058.
        val target = Music.freq(Music.parse(note), _settings.value.a4.toDouble()) * 2.0.pow(centsOff / 1200.0)
        val harm = if (harmonicsRich) doubleArrayOf(0.6, 1.0, 0.7, 0.4, 0.3, 0.2) else doubleArrayOf(1.0)
        val sig = ToneSynth.string(target, rate, 4.0, harm, decay = 0.0, noise = 0.0)
        demoThread = Thread {
            var pos = 0
            // E.g. at 48000 Hz this is 960 samples, matching the 20 ms sleep below.
            val step = rate / 50 // 20 ms per callback
            try {
                while (!Thread.currentThread().isInterrupted) {
                    // Wraps to the start when fewer than step samples remain, dropping the tail
                    // rather than splitting a chunk.
                    if (pos + step > sig.size) pos = 0
                    onAudio(sig.copyOfRange(pos, pos + step), step)
                    pos += step
                    Thread.sleep(20)
                }
            } catch (_: InterruptedException) {}
        }.also { it.start() }
    }
    /**
     * The interrupt ends the loop through either the isInterrupted check or the exception thrown
     * from sleep.
     */
    fun stopDemo() { demoThread?.interrupt(); demoThread = null }

    @Volatile private var inTuneFrames = 0
    /**
     * Serialises mic chunks, demo chunks and detector swaps in edit, so ring and smoother are
     * never updated concurrently.
     */
    @Synchronized
    private fun onAudio(chunk: FloatArray, n: Int) {
        // On overflow, slides the newest ring.size - n samples to the front: with fill 16000 and n
        // 960, it keeps 15424 samples from offset 576.
        if (ringFill + n > ring.size) {
            val keep = ring.size - n
            System.arraycopy(ring, ringFill - keep, ring, 0, keep)
            ringFill = keep
        }
        System.arraycopy(chunk, 0, ring, ringFill, n)
        ringFill += n
        val det = detector
        // Nothing is published until a full analysis window has accumulated.
        if (ringFill < det.inputWindow) return

        val res = det.detect(ring, ringFill)
        val f = smoother.push(res.frequency)
        val s = _settings.value
        val a4 = s.a4.toDouble()
        // An RMS of 0.05 gives 0.6; anything above about 0.083 saturates at 1.
        val level = (res.rms * 12).toFloat().coerceIn(0f, 1f)

        // A non-positive frequency means no pitch: only the level is published and the in-tune
        // streak is cleared.
        val reading = if (f <= 0) Reading(level = level).also { inTuneFrames = 0 }
        else if (s.instrument == Instrument.CHROMATIC) {
            val midi = Music.nearestMidi(f, a4)
            Reading(true, f, midi, Music.cents(f, Music.freq(midi, a4)), level = level)
        } else {
            val t = s.tuning
            // Auto mode picks the string nearest the pitch; manual mode clamps the chosen string
            // into range.
            val idx = if (s.auto) Tunings.nearestString(t, f, a4)
                      else s.manualString.coerceIn(0, t.strings.lastIndex)
            val midi = t.strings[idx]
            Reading(true, f, midi, Music.cents(f, Music.freq(midi, a4)), idx, level = level)
        }
        inTuneFrames = if (reading.active && abs(reading.cents) <= 3.0) inTuneFrames + 1 else 0
        // Six consecutive chunks within ±3 cents are needed, e.g. 120 ms of 20 ms demo chunks.
        _reading.value = reading.copy(inTune = inTuneFrames >= 6)
    }

    fun playReference(stringIndex: Int) {
        val s = _settings.value
        // An out-of-range string index plays nothing.
        val midi = s.tuning.strings.getOrNull(stringIndex) ?: return
        tone.play(Music.freq(midi, s.a4.toDouble()))
    }

    /**
     * Switching between acoustic and electric keeps tuningIndex; any other change resets it to 0.
     */
    fun setInstrument(i: Instrument) = edit {
        val sameFamily = (it.instrument == Instrument.ACOUSTIC || it.instrument == Instrument.ELECTRIC) &&
            (i == Instrument.ACOUSTIC || i == Instrument.ELECTRIC)
        it.copy(instrument = i, tuningIndex = if (sameFamily) it.tuningIndex else 0,
            auto = true, manualString = 0)
    }
    fun setTuning(idx: Int) = edit { it.copy(tuningIndex = idx, manualString = 0) }
    fun selectString(idx: Int) = edit { it.copy(auto = false, manualString = idx) }
    fun setAuto(a: Boolean) = edit { it.copy(auto = a) }
    /**
     * E.g. 460 is stored as 450.
     */
    fun setA4(hz: Int) = edit { it.copy(a4 = hz.coerceIn(430, 450)) }
    fun setHaptics(h: Boolean) = edit { it.copy(haptics = h) }

    private fun edit(f: (Settings) -> Settings) {
        val old = _settings.value
        val new = f(old)
        _settings.value = new
        // Under the lock, onAudio finishes with the old detector before the new one and a cleared
        // smoother are used.
        if (new.instrument != old.instrument) synchronized(this) {
            detector = makeDetector(new.instrument, mic.rate); smoother.reset()
        }
        // These keys must match those read in load().
        prefs.edit()
            .putString("inst", new.instrument.name)
            .putInt("tun", new.tuningIndex).putBoolean("auto", new.auto)
            .putInt("str", new.manualString).putInt("a4", new.a4)
            .putBoolean("hap", new.haptics).apply()
    }

    /**
     * Missing keys use the Settings defaults; an unknown instrument name becomes ACOUSTIC instead
     * of throwing.
     */
    private fun load() = Settings(
        instrument = runCatching { Instrument.valueOf(prefs.getString("inst", "ACOUSTIC")!!) }
            .getOrDefault(Instrument.ACOUSTIC),
        tuningIndex = prefs.getInt("tun", 0),
        auto = prefs.getBoolean("auto", true),
        manualString = prefs.getInt("str", 0),
        a4 = prefs.getInt("a4", 440),
        haptics = prefs.getBoolean("hap", true)
    )

    /**
     * Releases the microphone, demo thread and reference tone when the view model is destroyed.
     */
    override fun onCleared() { stopMic(); stopDemo(); tone.stop() }
}
