package com.quanenor.stamton

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quanenor.stamton.dsp.Music
import com.quanenor.stamton.dsp.ToneSynth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import kotlin.math.pow

/** The app as its user starts it: splash, microphone, live tuning, demo and Markus. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TunerAppTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** The microphone: a looped ToneSynth note at [freq] (silence for 0), read at the real rate. */
    class Mic(@Volatile var freq: Double) : ShadowAudioRecord.AudioRecordSource {
        var opened = false
        private var pos = 0
        private var sig = FloatArray(0)
        override fun readInFloatArray(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
            if (sig.isEmpty() != (freq == 0.0) || pos + n > sig.size) {
                sig = if (freq == 0.0) FloatArray(48_000) else ToneSynth.string(freq, 48_000, 1.0, decay = 0.0)
                pos = 0
            }
            System.arraycopy(sig, pos, a, off, n)
            pos += n
            Thread.sleep(n / 48L)
            return n
        }
    }

    private fun mic(freq: Double) = Mic(freq).also { m ->
        ShadowAudioRecord.setSourceProvider { m.opened = true; m }
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    private fun launch(intent: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
        rule.mainClock.autoAdvance = false
        return ActivityScenario.launch<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply(intent)
        ).also { pass(2000) }
    }

    /** Lets [ms] pass, on the wall clock for the audio threads and on the Compose clock. */
    private fun pass(ms: Long) = repeat((ms / 20).toInt()) { Thread.sleep(20); rule.mainClock.advanceTimeBy(20) }

    private fun ActivityScenario<MainActivity>.reading(): Reading {
        var r: Reading? = null
        onActivity { r = ViewModelProvider(it)[TunerViewModel::class.java].reading.value }
        return r!!
    }

    private fun ActivityScenario<MainActivity>.screen(): Bitmap {
        lateinit var bmp: Bitmap
        onActivity { a ->
            val v = a.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
        }
        return bmp
    }

    private fun Bitmap.count(argb: Long): Int {
        val px = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return px.count { it == argb.toInt() }
    }

    /** Also the README's start command: prints the screen's texts and saves its picture. */
    @Test fun start() {
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
                System.getProperty("note")?.let { putExtra(MainActivity.EXTRA_NOTE, it) }
                System.getProperty("cents")?.let { putExtra(MainActivity.EXTRA_CENTS, it.toDouble()) }
            }
        ).use { sc ->
            pass(300)
            rule.onNodeWithText("StamTon").assertIsDisplayed()
            rule.onNodeWithText("QUANENOR").assertIsDisplayed()
            pass(2000)
            rule.onNodeWithText("QUANENOR").assertDoesNotExist()
            rule.onNodeWithContentDescription("Settings").assertIsDisplayed()
            val texts = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> listOf(SemanticsProperties.Text, SemanticsProperties.ContentDescription)
                    .flatMap { n.config.getOrNull(it).orEmpty().map(Any::toString) } }
            println("Screen texts: $texts")
            val shot = sc.screen()
            File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen picture: target/screen.png")
            // The dial face shows.
            assertTrue(shot.count(0xFFF1E6C8) > 1000)
        }
    }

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
            assertTrue(m.opened)
            rule.onNodeWithText("Listening…").assertIsDisplayed()
            rule.onNodeWithText("Allow microphone").assertDoesNotExist()
        }
    }

    @Test fun liveTuning() {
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
            m.freq = 0.0
            pass(600)
            assertEquals(Reading(), sc.reading().copy(level = 0f))
            rule.onNodeWithText("Listening…").assertIsDisplayed()
        }
    }

    @Test fun demoFromTheLaunchExtras() {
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
        val idle = 0xFF6A8CD4; val cheer = 0xFF8CFF7A
        launch { putExtra(MainActivity.EXTRA_NOTE, "A2"); putExtra(MainActivity.EXTRA_CENTS, 30.0) }.use { sc ->
            pass(600)
            assertTrue(sc.screen().count(idle) > 2000)
            sc.onActivity { ViewModelProvider(it)[TunerViewModel::class.java].startDemo("A2", 0.0) }
            pass(800)
            assertTrue(sc.reading().inTune)
            val shot = sc.screen()
            assertEquals(0, shot.count(idle))
            assertTrue(shot.count(cheer) > 2000)
        }
    }
}
