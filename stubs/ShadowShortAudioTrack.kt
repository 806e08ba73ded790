/*
 * Stand-in for the phone's speaker, for Robolectric runs only. Robolectric's ShadowAudioTrack takes
 * byte writes but has no 16-bit native_write_short, so a short[] write (TonePlayer's) returns 0 and
 * play() then throws. This shadow hands the shorts on, as little-endian 16-bit PCM bytes, to the
 * shadow's byte write, so the track's state and ShadowAudioTrack's data listeners work as for
 * bytes. robolectric.properties registers it for every run.
 */
package com.quanenor.stamton.stubs

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

@Implements(AudioTrack::class)
class ShadowShortAudioTrack : ShadowAudioTrack() {
    /** Returns the shorts written, as the platform does. */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        val bytes = ByteBuffer.allocate(size * 2).order(ByteOrder.LITTLE_ENDIAN)
        bytes.asShortBuffer().put(data, offset, size)
        val written = native_write_byte(bytes.array(), 0, size * 2, format, blocking)
        return if (written < 0) written else written / 2
    }
}
