package com.quanenor.stamton

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.quanenor.stamton.dsp.ToneSynth
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration

/** MainActivity as the phone's stand-in runs it, with a paused Compose clock: the gauge never idles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The shared AndroidViewModelFactory keeps the first test's Application, and with it that
     * test's prefs; a phone has one Application a process. Each test starts as a new install.
     */
    @Before fun newInstall() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /** The microphone: a looped ToneSynth note at [freq] (silence for 0), read at the real rate. */
    class Mic(@Volatile var freq: Double) : ShadowAudioRecord.AudioRecordSource {
        var opened = false
        private var made = -1.0
        private var pos = 0
        private var sig = FloatArray(0)
        override fun readInFloatArray(a: FloatArray, off: Int, n: Int, blocking: Boolean): Int {
            if (freq != made || pos + n > sig.size) {
                made = freq
                sig = if (freq == 0.0) FloatArray(48_000) else ToneSynth.string(freq, 48_000, 1.0, decay = 0.0)
                pos = 0
            }
            System.arraycopy(sig, pos, a, off, n)
            pos += n
            Thread.sleep(n / 48L)
            return n
        }
    }

    protected fun mic(freq: Double) = Mic(freq).also { m ->
        ShadowAudioRecord.setSourceProvider { m.opened = true; m }
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Launches MainActivity as the launcher does and lets [wait] ms pass: the splash, by default. */
    protected fun launch(wait: Long = 2000, intent: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
        rule.mainClock.autoAdvance = false
        return ActivityScenario.launch<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply(intent)
        ).also { pass(wait) }
    }

    /** Lets [ms] pass: on the wall clock for the audio threads, the Compose clock and the main looper. */
    protected fun pass(ms: Long) = repeat((ms / 20).toInt()) {
        Thread.sleep(20)
        rule.mainClock.advanceTimeBy(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    protected fun ActivityScenario<MainActivity>.vm(): TunerViewModel {
        lateinit var vm: TunerViewModel
        onActivity { vm = ViewModelProvider(it)[TunerViewModel::class.java] }
        return vm
    }

    protected fun ActivityScenario<MainActivity>.reading() = vm().reading.value

    protected fun ActivityScenario<MainActivity>.screen(): Bitmap {
        lateinit var bmp: Bitmap
        onActivity { a ->
            val v = a.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
        }
        return bmp
    }

    protected fun Bitmap.count(argb: Long): Int {
        val px = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return px.count { it == argb.toInt() }
    }

}
