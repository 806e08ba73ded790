/*
 * Drives the launched MainActivity through AppTest's launch and pass helpers, finding nodes by
 * their English texts and content descriptions and then checking TunerViewModel's settings and
 * readings. Most tests feed a note through startDemo instead of the microphone, so they need no
 * permission grant. The reference-tone test listens to the PCM the shadowed AudioTrack receives
 * and measures it with PitchDetector. settingsKept launches twice within one test to check that
 * the chosen settings survive a fresh activity.
 */
package com.quanenor.stamton

import android.app.LocaleManager
import android.os.LocaleList
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.quanenor.stamton.dsp.Instrument
import com.quanenor.stamton.dsp.Music
import com.quanenor.stamton.dsp.PitchDetector
import com.quanenor.stamton.dsp.Tunings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** The tuner's controls and the settings sheet, used as a new user would. */
class ControlsTest : AppTest() {
    /**
     * Each click is followed by 100 ms of all three clocks, so the view model's new state has
     * recomposed before the next lookup.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { pass(100) }

    /**
     * Checks that each label is shown, but not that the labels appear in this order.
     */
    private fun stringsRow(vararg labels: String) = labels.forEach { rule.onNodeWithText(it).assertIsDisplayed() }

    /**
     * Choosing Bass must offer only the three bass tunings, so the guitar-only Drop D chip
     * disappears and the strings change to the bass set.
     */
    @Test fun instrument() {
        launch().use { sc ->
            click("Bass")
            listOf("4-string standard", "5-string standard", "Bass drop D").forEach { rule.onNodeWithText(it).assertExists() }
            rule.onNodeWithText("Drop D").assertDoesNotExist()
            stringsRow("E1", "A1", "D2", "G2")
            // The bass detector reaches E1 (41 Hz).
            sc.vm().startDemo("E1", 0.0)
            pass(800)
            assertEquals(Music.parse("E1"), sc.reading().noteMidi)
            // Chromatic has no strings, so the Auto chip vanishes, and a C#5 reading at +10 cents
            // reports stringIndex -1.
            click("Chromatic")
            rule.onNodeWithText("Auto").assertDoesNotExist()
            sc.vm().startDemo("C#5", 10.0)
            pass(800)
            assertEquals(Music.parse("C#5"), sc.reading().noteMidi)
            assertEquals(-1, sc.reading().stringIndex)
            assertEquals(10.0, sc.reading().cents, 2.0)
        }
    }

    /**
     * Drop D swaps the low E2 for D2 and keeps the other five strings.
     */
    @Test fun tuning() {
        launch().use {
            click("Drop D")
            stringsRow("D2", "A2", "D3", "G3", "B3", "E4")
            rule.onNodeWithText("E2").assertDoesNotExist()
        }
    }

    /**
     * The demo starts from the launch extras, and auto mode picks index 1, the A string. Tapping
     * "String 6", index 0, switches to manual and measures A2 against E2. That is 45 − 40 = 5
     * semitones, or 500 cents.
     */
    @Test fun stringAutoOrManual() {
        launch { putExtra(MainActivity.EXTRA_NOTE, "A2"); putExtra(MainActivity.EXTRA_CENTS, 0.0) }.use { sc ->
            pass(600)
            assertEquals(1, sc.reading().stringIndex)
            rule.onNodeWithContentDescription("String 6").performClick()
            pass(400)
            assertEquals(false, sc.vm().settings.value.auto)
            // Held against low E: A2 is 500 cents sharp of it.
            assertEquals(0, sc.reading().stringIndex)
            assertEquals(500.0, sc.reading().cents, 3.0)
            click("Auto")
            pass(400)
            assertEquals(1, sc.reading().stringIndex)
        }
    }

    /**
     * The listener is registered before launch, so it records every PCM write the reference tone
     * makes.
     */
    @Test fun referenceTone() {
        val pcm = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> pcm.write(data) }
        launch().use { sc ->
            sc.vm().setA4(450)
            // "String 5" is index 1, the A2 string. With A4 at 450 its tone should be 450 / 4 =
            // 112.5 Hz.
            rule.onNodeWithContentDescription("String 5").performTouchInput { longClick() }
            pass(200)
            // The bytes are read as 16-bit little-endian samples and scaled to −1..1. The detector
            // starts at sample 24 000, half a second in at its 48 kHz rate.
            val shorts = ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            val samples = FloatArray(shorts.remaining()) { shorts.get(it) / 32768f }
            assertEquals(120_000, samples.size)
            val f = PitchDetector(48_000, minFreq = 60.0, windowSize = 1024).detect(samples, 24_000).frequency
            assertEquals(0.0, Music.cents(f, Music.freq(Music.parse("A2"), 450.0)), 3.0)
        }
    }

    /**
     * The A4 stepper moves by 1 Hz and Reset returns it to 440. Eleven presses of − from 440 stop
     * at 430, and + at 450 stays at 450, so both ends are clamped.
     */
    @Test fun settingsSheet() {
        launch().use { sc ->
            rule.onNodeWithContentDescription("Settings").performClick()
            pass(600)
            rule.onNodeWithText("A4 = 440 Hz").assertIsDisplayed()
            click("+")
            rule.onNodeWithText("A4 = 441 Hz").assertIsDisplayed()
            click("Reset")
            rule.onNodeWithText("A4 = 440 Hz").assertIsDisplayed()
            repeat(11) { click("−") }
            rule.onNodeWithText("A4 = 430 Hz").assertIsDisplayed()
            sc.vm().setA4(450)
            pass(100)
            click("+")
            assertEquals(450, sc.vm().settings.value.a4)
            rule.onNode(isToggleable()).assertIsOn().performClick()
            pass(100)
            rule.onNode(isToggleable()).assertIsOff()
            assertEquals(false, sc.vm().settings.value.haptics)
            // Back dismisses the sheet, so its A4 text must be gone.
            Espresso.pressBack()
            pass(600)
            rule.onNodeWithText("A4 = 450 Hz").assertDoesNotExist()
        }
    }

    /**
     * Runs the app twice and reads the last haptic constant recorded on the AndroidComposeView.
     * The run with haptics on must report LONG_PRESS when the demo turns in tune; the run with
     * them off must report anything else.
     */
    @Test fun haptics() {
        fun pulse(on: Boolean): Int {
            var last = 0
            launch().use { sc ->
                sc.vm().setHaptics(on)
                sc.vm().startDemo("A2", 0.0)
                pass(800)
                assertTrue(sc.reading().inTune)
                // The ComposeView hosts the AndroidComposeView that performs it.
                sc.onActivity { last = shadowOf((it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)).lastHapticFeedbackPerformed() }
            }
            return last
        }
        assertEquals(HapticFeedbackConstants.LONG_PRESS, pulse(true))
        assertTrue(pulse(false) != HapticFeedbackConstants.LONG_PRESS)
    }

    /**
     * Robolectric only stores the application locale. The qualifiers plus recreate stand for the
     * system applying it, and the Swedish texts must then show.
     */
    @Test fun language() {
        launch().use { sc ->
            rule.onNodeWithContentDescription("Settings").performClick()
            pass(600)
            click("Svenska")
            sc.onActivity { assertEquals(LocaleList.forLanguageTags("sv"), it.getSystemService(LocaleManager::class.java)!!.applicationLocales) }
            // The system applies the app's locale and recreates the activity; Robolectric only stores it.
            RuntimeEnvironment.setQualifiers("+sv")
            sc.recreate()
            pass(2000)
            rule.onNodeWithText("STÄMNING").assertIsDisplayed()
            rule.onNodeWithText("Tillåt mikrofon").assertIsDisplayed()
        }
        // Every string exists in both languages.
        val names = R.string::class.java.fields.map { it.name }
        // Compares the sorted names of every R.string field with the names declared in each
        // strings.xml. The file name is the assertion message. The relative path assumes the tests
        // run from the module directory.
        for (file in listOf("values", "values-sv")) {
            val xml = File("src/main/res/$file/strings.xml").readText()
            assertEquals(file, names.sorted(), Regex("<string name=\"(\\w+)\"").findAll(xml).map { it.groupValues[1] }.sorted().toList())
        }
    }

    /**
     * The second launch is a new activity under the same process and prefs. The tapped "String 3"
     * of five strings is index 5 − 3 = 2, which is stored as manualString 2 with auto off.
     */
    @Test fun settingsKept() {
        launch().use {
            click("Bass")
            click("5-string standard")
            rule.onNodeWithContentDescription("String 3").performClick()
            it.vm().setA4(445)
            it.vm().setHaptics(false)
        }
        launch().use {
            assertEquals(Settings(Instrument.BASS, 1, auto = false, manualString = 2, a4 = 445, haptics = false), it.vm().settings.value)
            assertEquals(Tunings.BASS[1], it.vm().settings.value.tuning)
        }
    }
}
