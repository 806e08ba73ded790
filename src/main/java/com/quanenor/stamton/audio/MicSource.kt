/*
 * Captures mono float audio from the microphone on a background thread and passes each block to
 * onAudio. start tries an UNPROCESSED recorder first, then MIC, and returns false if neither
 * initialises. stop clears the volatile running flag that the capture loop polls, then waits
 * briefly for the thread to end. The same FloatArray is refilled for every callback, so a receiver
 * must use or copy the first valid samples before it returns.
 */
package com.quanenor.stamton.audio

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Process

/**
 * Mic capture: UNPROCESSED source when available, else plain MIC.
 * Records mono float samples at a fixed 48 kHz.
 */
class MicSource(
    private val onAudio: (samples: FloatArray, valid: Int) -> Unit,
) {
    val rate = 48_000
    /**
     * Written by start and stop and read by the capture thread; being volatile lets the loop see a
     * cleared flag.
     */
    @Volatile private var running = false
    private var thread: Thread? = null

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A second start while capturing reports success without opening another recorder.
        if (running) return true
        val minBuf = AudioRecord.getMinBufferSize(
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT,
        )
        // getMinBufferSize returns a negative error code when the device rejects this rate or
        // format.
        if (minBuf <= 0) return false

        // Try UNPROCESSED, fall back to MIC.
        val rec = listOf(
            {
                AudioRecord(
                    MediaRecorder.AudioSource.UNPROCESSED,
                    rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT, maxOf(minBuf, 8192),
                )
            },
            {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT, maxOf(minBuf, 8192),
                )
            },
        ).firstNotNullOfOrNull { f ->
            // A recorder the device rejects is released before the next source is tried.
            try { f().let { r -> if (r.state == AudioRecord.STATE_INITIALIZED) r else { r.release(); null } } }
            catch (e: Exception) { null }
        } ?: return false

        running = true
        thread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            // 48000 / 50 = 960 samples per read.
            val block = FloatArray(rate / 50) // 20 ms
            rec.startRecording()
            while (running) {
                // A negative return is an error code and is not delivered to onAudio.
                val n = rec.read(block, 0, block.size, AudioRecord.READ_BLOCKING)
                if (n > 0) onAudio(block, n)
            }
            // The capture thread stops and releases the recorder itself, after stop has cleared
            // running.
            rec.stop()
            rec.release()
        }, "mic").also { it.start() }
        return true
    }

    fun stop() {
        running = false
        // Waits at most 300 ms for the loop to leave its current blocking read.
        thread?.join(300)
        thread = null
    }
}
