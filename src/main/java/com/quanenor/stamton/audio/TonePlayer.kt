/*
 * Plays a synthesised reference tone through a static AudioTrack. play stops any current tone,
 * renders 16-bit PCM at 48 kHz with ToneSynth.reference, and sizes the buffer to exactly the
 * sample data at two bytes per sample. It then writes everything before starting playback. Only
 * one track is held at a time, and stop releases it.
 */
package com.quanenor.stamton.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.quanenor.stamton.dsp.ToneSynth

/**
 * Plays a reference tone, synthesised as a plucked string rather than a pure sine.
 */
class TonePlayer {
    private var track: AudioTrack? = null
    private val rate = 48_000

    fun play(freq: Double) {
        stop()
        val pcm = ToneSynth.reference(freq, rate)
        val t = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setTransferMode(AudioTrack.MODE_STATIC)
            .setBufferSizeInBytes(pcm.size * 2)
            .build()
        t.write(pcm, 0, pcm.size)
        t.play()
        track = t
    }

    fun stop() {
        // stop can throw on a track that is not in a playable state, so the exception is swallowed
        // and release still runs.
        track?.let { try { it.stop() } catch (e: Exception) {}; it.release() }
        track = null
    }
}
