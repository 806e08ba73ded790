package com.quanenor.stamton

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.quanenor.stamton.ui.Splash
import com.quanenor.stamton.ui.StamTonTheme
import com.quanenor.stamton.ui.TunerScreen

/**
 * Launcher: the splash, then the tuner. When the launching intent carries [EXTRA_NOTE] (e.g. "A2")
 * and [EXTRA_CENTS] (a Double offset), the demo signal feeds the tuner instead of the microphone.
 */
class MainActivity : ComponentActivity() {
    private val vm: TunerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val demoNote = intent.getStringExtra(EXTRA_NOTE)
        if (demoNote != null) vm.startDemo(demoNote, intent.getDoubleExtra(EXTRA_CENTS, 0.0))
        setContent {
            StamTonTheme {
                var splash by rememberSaveable { mutableStateOf(true) }
                if (splash) Splash { splash = false } else TunerScreen(vm, useMic = demoNote == null)
            }
        }
    }

    companion object {
        const val EXTRA_NOTE = "note"
        const val EXTRA_CENTS = "cents"
    }
}
