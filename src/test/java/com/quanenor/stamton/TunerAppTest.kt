/*
 * Runs the whole app as a user starts it: the splash's timing, the microphone permission round
 * trip, live tuning from AppTest's synthesized Mic, a demo chosen by launch extras, and the
 * mascot's images measured by counting pixels. One test swaps AudioRecord's native calls for a
 * shadow that rejects every recorder, which checks MicSource's cleanup without the UI. Readings
 * are taken from TunerViewModel and matched against the status texts the screen shows for them.
 */
package com.quanenor.stamton

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioRecord
import android.os.Parcel
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quanenor.stamton.audio.MicSource
import com.quanenor.stamton.dsp.Music
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import kotlin.math.pow

/** The app as its user starts it: splash, microphone, live tuning, demo and Markus. */
class TunerAppTest : AppTest() {
    /** Also the README's start command: prints the screen's texts and saves its picture. */
    @Test fun start() {
        // Waiting only 300 ms keeps the splash on screen for the first asserts. The note and cents
        // system properties, when given on the command line, become the demo extras.
        launch(300) {
            System.getProperty("note")?.let { putExtra(MainActivity.EXTRA_NOTE, it) }
            System.getProperty("cents")?.let { putExtra(MainActivity.EXTRA_CENTS, it.toDouble()) }
        }.use { sc ->
            rule.onNodeWithText("StamTon").assertIsDisplayed()
            rule.onNodeWithText("QUANENOR").assertIsDisplayed()
            // After 2000 ms more the splash is gone, and the settings button proves the tuner
            // screen replaced it.
            pass(2000)
            rule.onNodeWithText("QUANENOR").assertDoesNotExist()
            rule.onNodeWithContentDescription("Settings").assertIsDisplayed()
            // Collects every node's Text and ContentDescription values from the unmerged tree, so
            // texts inside merged nodes are printed as well.
            val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription)
                    .flatMap { n.config.getOrNull(it).orEmpty().map(Any::toString) } }
            println("Screen texts: $texts")
            val shot = sc.screen()
            // The path is relative to the working directory, and the target directory must already
            // exist.
            File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The count below takes only pixels exactly equal to the given ARGB value, so
            // antialiased edges do not count.
            println("Screen picture: target/screen.png")
            // The dial face shows.
            assertTrue(shot.count(0xFFF1E6C8) > 1000)
        }
    }

    /**
     * Without a grant the request is recorded but not answered, so the test installs a silent Mic,
     * grants the permission in the shadow application, and then delivers the result itself.
     */
    @Test fun microphonePermission() {
        launch().use { sc ->
            rule.onNodeWithText("The tuner needs the microphone to hear your instrument.").assertIsDisplayed()
            rule.onNodeWithText("Allow microphone").performClick()
            pass(100)
            val m = mic(0.0)
            sc.onActivity { a ->
                val asked = shadowOf(a).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
                a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            pass(300)
            // opened turns true only when an AudioRecord asks for a source, which proves that the
            // granted permission started the microphone.
            assertTrue(m.opened)
            rule.onNodeWithText("Listening…").assertIsDisplayed()
            rule.onNodeWithText("Allow microphone").assertDoesNotExist()
        }
    }

    /** A device that opens neither source: each recorder it rejects is released, and the start fails. */
    @Implements(AudioRecord::class)
    class RejectingDevice {
        /**
         * The counter lives in a static companion, so each test using it must reset it first.
         */
        companion object {
            var released = 0
            /**
             * A fixed minimum buffer size lets AudioRecord's constructor get as far as
             * native_setup, which then fails.
             */
            @JvmStatic @Implementation fun native_get_min_buff_size(rate: Int, channels: Int, format: Int) = 3840
        }
        @Implementation fun native_setup(
            ref: Any?, attributes: Any?, rate: IntArray?, mask: Int, indexMask: Int, format: Int,
            size: Int, session: IntArray?, source: Parcel?, record: Long, history: Int, flags: Int,
        ) = AudioRecord.ERROR
        /**
         * Counts each release, so the test can see that every rejected recorder was freed.
         */
        @Implementation fun native_release() { released++ }
    }

    @Config(shadows = [RejectingDevice::class])
    @Test fun microphoneTheDeviceRejects() {
        RejectingDevice.released = 0
        assertFalse(MicSource { _, _ -> }.start())
        // MicSource.start returns false, and two releases mean each of its two sources was tried
        // and released.
        assertEquals(2, RejectingDevice.released)
    }

    @Test fun liveTuning() {
        // MIDI 45 raised by 12 cents is the A2 string, index 1 in standard tuning. It must read as
        // sharp and not in tune, while +1 cent below must count as in tune.
        val m = mic(Music.freq(45) * 2.0.pow(12 / 1200.0))
        launch().use { sc ->
            pass(600)
            val r = sc.reading()
            assertEquals(45, r.noteMidi)
            assertEquals(1, r.stringIndex)
            assertEquals(12.0, r.cents, 2.0)
            assertFalse(r.inTune)
            rule.onNodeWithText("Sharp · tune down").assertIsDisplayed()
            rule.onNodeWithText("%.1f Hz".format(r.freq)).assertIsDisplayed()
            m.freq = Music.freq(45) * 2.0.pow(1 / 1200.0)
            pass(600)
            assertTrue(sc.reading().inTune)
            rule.onNodeWithText("In tune").assertIsDisplayed()
            // A frequency of 0 makes the Mic produce silence. After 600 ms the smoother has
            // cleared, so the reading must equal a fresh Reading.
            m.freq = 0.0
            pass(600)
            // The level is zeroed before comparing, so only the pitch fields must return to their
            // defaults.
            assertEquals(Reading(), sc.reading().copy(level = 0f))
            rule.onNodeWithText("Listening…").assertIsDisplayed()
        }
    }

    @Test fun demoFromTheLaunchExtras() {
        // E2 is MIDI 40, and −20 cents gives the flat status. The demo needs no microphone, so the
        // permission button must not appear.
        launch { putExtra(MainActivity.EXTRA_NOTE, "E2"); putExtra(MainActivity.EXTRA_CENTS, -20.0) }.use { sc ->
            pass(600)
            val r = sc.reading()
            assertEquals(40, r.noteMidi)
            assertEquals(-20.0, r.cents, 2.0)
            rule.onNodeWithText("Flat · tune up").assertIsDisplayed()
            rule.onNodeWithText("Allow microphone").assertDoesNotExist()
        }
    }

    @Test fun markusCheersWhenInTune() {
        // The two ARGB values are compared as exact pixel colors of the idle and cheering images.
        val idle = 0xFF6A8CD4; val cheer = 0xFF8CFF7A
        launch { putExtra(MainActivity.EXTRA_NOTE, "A2"); putExtra(MainActivity.EXTRA_CENTS, 30.0) }.use { sc ->
            pass(600)
            assertTrue(sc.screen().count(idle) > 2000)
            sc.vm().startDemo("A2", 0.0)
            pass(800)
            assertTrue(sc.reading().inTune)
            val shot = sc.screen()
            assertEquals(0, shot.count(idle))
            assertTrue(shot.count(cheer) > 2000)
        }
    }
}
