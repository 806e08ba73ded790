/*
 * The tuner screen: joins TunerViewModel's settings and readings to the gauge, the status line and
 * the controls on the panel below it. It asks for the microphone when it lacks it and runs the mic
 * while the activity is started. The settings button opens SettingsSheet, and Markus cheers while
 * the reading is in tune.
 */
package com.quanenor.stamton.ui

import android.Manifest
import android.app.LocaleManager
import android.content.pm.PackageManager
import android.os.LocaleList
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.paint
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.quanenor.stamton.R
import com.quanenor.stamton.TunerViewModel
import com.quanenor.stamton.dsp.Instrument
import com.quanenor.stamton.dsp.Music
import com.quanenor.stamton.dsp.Tunings

/**
 * The tuner. With [useMic] false (the demo) the microphone is neither asked for nor started.
 */
@Composable
fun TunerScreen(vm: TunerViewModel, useMic: Boolean) {
    // The context serves three jobs below: the permission check, the tuning-name lookup by
    // resource name, and the LocaleManager call for the language setting.
    val ctx = LocalContext.current
    // Both flows are collected as state, so each new settings value or reading recomposes the
    // screen. Everything below reads s and r, not the flows.
    val s by vm.settings.collectAsState()
    val r by vm.reading.collectAsState()
    // The permission is checked once, when this state is first remembered. Later it changes only
    // through the askMic callback, so a grant given elsewhere shows only after this state is
    // created again.
    var micGranted by remember {
        mutableStateOf(ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The launcher's Boolean result goes straight into micGranted. A grant makes the next
    // composition enter the branch below and start the microphone.
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micGranted = it }
    // The effect exists only while both hold. If micGranted or useMic turns false, it leaves the
    // composition and its onStopOrDispose runs, so startMic and stopMic always come in pairs.
    if (useMic && micGranted) {
        // Keyed on Unit, so recomposition does not restart it. startMic runs at each ON_START, and
        // stopMic runs at ON_STOP or when the effect is disposed.
        LifecycleStartEffect(Unit) {
            vm.startMic()
            onStopOrDispose { vm.stopMic() }
        }
    }
    // One pulse each time the reading turns in tune.
    val haptic = LocalHapticFeedback.current
    // Keyed on inTune, so the block reruns only when inTune flips. It pulses only on the
    // false-to-true edge, or on the first composition if the reading is already in tune. s.haptics
    // is read at that moment, so turning haptics on while already in tune gives no pulse.
    LaunchedEffect(r.inTune) {
        if (r.inTune && s.haptics) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
    // This flag alone decides whether the SettingsSheet below is composed; its onDismiss clears
    // it.
    var sheet by remember { mutableStateOf(false) }

    // The vertical scroll keeps the control panel reachable when the gauge and the panel are
    // taller than the screen.
    Column(
        Modifier.fillMaxSize().background(Vintage.leather).systemBarsPadding().verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title takes weight 1f, which pushes the settings button to the row's far end.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.app_name), color = Vintage.brass, fontSize = 22.sp,
                fontFamily = playfair, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f).padding(8.dp),
            )
            IconButton(onClick = { sheet = true }, content = ComposableSingletonsTunerScreen.settingsIcon)
        }
        // While no pitch is active, the gauge gets a dash and an empty octave instead of a name
        // derived from noteMidi. Otherwise Music.name and Music.octave split one MIDI number, so
        // noteMidi 40 (E2 in the tests) gives octave 2.
        VintageGauge(
            cents = r.cents,
            active = r.active,
            inTune = r.inTune,
            note = if (r.active) Music.name(r.noteMidi) else "–",
            octave = if (r.active) Music.octave(r.noteMidi).toString() else "",
            brandLine = stringResource(R.string.brand_word).uppercase(),
            centsLabel = stringResource(R.string.cents).uppercase(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        )
        // The status text takes the free width, and the mascot keeps its fixed height at the end.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Order matters: a missing permission outranks everything, then silence, then in
                // tune, then the sign of cents. A reading at exactly 0 cents that is not in tune
                // falls to the sharp branch. For example, -20 cents gives "Flat · tune up".
                val status = when {
                    useMic && !micGranted -> stringResource(R.string.mic_needed)
                    !r.active -> stringResource(R.string.listening)
                    r.inTune -> stringResource(R.string.in_tune)
                    r.cents < 0 -> stringResource(R.string.flat) + " · " + stringResource(R.string.tune_up)
                    else -> stringResource(R.string.sharp) + " · " + stringResource(R.string.tune_down)
                }
                // Green marks only the in-tune state; every other status, including the permission
                // message, is drawn in cream.
                Text(status, color = if (r.inTune) Vintage.green else Vintage.cream, fontFamily = oldStandard, fontSize = 17.sp)
                // String.format uses the default locale, so the decimal separator follows the
                // app's language.
                if (r.active) Text("%.1f Hz".format(r.freq), color = Vintage.amber, fontFamily = oldStandard, fontSize = 14.sp)
                // The progress lambda reads r.level, so the bar follows the input level even while
                // no pitch is active.
                LinearProgressIndicator(
                    progress = { r.level }, color = Vintage.amber, trackColor = Vintage.brassDark,
                    modifier = Modifier.padding(top = 4.dp).fillMaxWidth(),
                )
            }
            // The mascot animates only while inTune holds, the same flag that drives the haptic
            // pulse and the green status.
            Markus(animated = r.inTune, modifier = Modifier.height(96.dp).padding(start = 12.dp))
        }
        // The controls sit on the panel.
        Column(
            Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(14.dp))
                .background(colorResource(R.color.panel))
                .paint(painterResource(R.drawable.bg_panel), contentScale = ContentScale.FillBounds)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The button appears only when the tuner would use the microphone but has no
            // permission; the result comes back through askMic.
            if (useMic && !micGranted) {
                Button(onClick = { askMic.launch(Manifest.permission.RECORD_AUDIO) }) {
                    Text(stringResource(R.string.allow_mic))
                }
            }
            // The labels follow Instrument.entries order, so chip index, enum ordinal and the
            // index mapped back in the callback all agree.
            ChipRow(Instrument.entries.map { stringResource(instrumentName(it)) }, s.instrument.ordinal) {
                vm.setInstrument(Instrument.entries[it])
            }
            // The tunings and their chips come from the current instrument, so switching
            // instrument replaces this whole list.
            Label(stringResource(R.string.tuning))
            val tunings = Tunings.forInstrument(s.instrument)
            // Marks the tuning in use, which Settings clamps from a stale index.
            ChipRow(tunings.map {
                // Each tuning id needs a string resource named t_<id>. Without one, getIdentifier
                // returns 0 and stringResource throws. When s.tuning is not in the list, indexOf
                // gives -1 and no chip is selected.
                stringResource(ctx.resources.getIdentifier("t_${it.id}", "string", ctx.packageName))
            }, tunings.indexOf(s.tuning)) { vm.setTuning(it) }
            // An empty label list, which the tests see after choosing Chromatic, hides the
            // auto/manual row, the string buttons and the reference-tone hint together.
            val strings = s.tuning.labels
            if (strings.isNotEmpty()) {
                // Chip 0 means automatic string choice and chip 1 manual; the tap index becomes
                // the Boolean directly.
                ChipRow(listOf(stringResource(R.string.auto), stringResource(R.string.manual)), if (s.auto) 0 else 1) {
                    vm.setAuto(it == 0)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Index 0 is the lowest string, and its description counts down from the
                    // string count. With six strings, i = 0 is "String 6" and i = 5 is "String 1".
                    // A button is marked when the reading reports that string, or when manual mode
                    // has chosen it.
                    strings.forEachIndexed { i, label ->
                        StringButton(
                            label, stringResource(R.string.string_n, strings.size - i),
                            marked = i == r.stringIndex || (!s.auto && i == s.manualString),
                            onClick = { vm.selectString(i) },
                            onLongClick = { vm.playReference(i) },
                        )
                    }
                }
                // The hint sits under the string buttons because a long press on them plays the
                // reference tone.
                Label(stringResource(R.string.ref_tone))
                Text(stringResource(R.string.ref_tone_hint), color = Vintage.cream.copy(alpha = 0.6f), fontSize = 13.sp, fontFamily = oldStandard)
            }
        }
    }

    // The sheet gets the current configuration's first locale language, so it can show which
    // language is active. Each callback only forwards to the view model or the platform, and
    // onDismiss clears the flag.
    if (sheet) {
        SettingsSheet(
            s, LocalConfiguration.current.locales[0].language,
            onDismiss = { sheet = false },
            onA4 = vm::setA4,
            onHaptics = vm::setHaptics,
            // The platform's per-app language, offered by the manifest's localeConfig.
            onLang = { ctx.getSystemService(LocaleManager::class.java)!!.applicationLocales = LocaleList.forLanguageTags(it) },
        )
    }
}

/**
 * Markus, the mascot: cheers while [animated], else idles; the banner shows him still.
 */
@Composable
fun Markus(animated: Boolean, modifier: Modifier = Modifier) = AnimatedContent(
    targetState = if (animated) R.drawable.markus_cheer else R.drawable.markus_idle,
    modifier = modifier,
    label = "markus",
    content = ComposableSingletonsTunerScreen.markusImage,
)

/**
 * The when is exhaustive over Instrument, so a new entry will not compile until it is given a
 * label string.
 */
private fun instrumentName(i: Instrument) = when (i) {
    Instrument.ACOUSTIC -> R.string.inst_acoustic
    Instrument.ELECTRIC -> R.string.inst_electric
    Instrument.BASS -> R.string.inst_bass
    Instrument.CHROMATIC -> R.string.inst_chromatic
}

/**
 * The text is upper-cased, so section labels read in capitals whatever the resource holds.
 */
@Composable
private fun Label(t: String) = Text(
    t.uppercase(), color = Vintage.brass, fontFamily = cinzel, fontSize = 12.sp,
    fontWeight = FontWeight.Bold, letterSpacing = 2.sp,
)

/** Chips that wrap onto more lines, [selected] being the chosen index; [on] gets the tapped one. */
@Composable
private fun ChipRow(labels: List<String>, selected: Int, on: (Int) -> Unit) = FlowRow(
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    // Only the chip whose index equals selected is drawn selected, so a selected value of -1
    // leaves every chip plain.
    labels.forEachIndexed { i, t ->
        FilterChip(
            selected = i == selected, onClick = { on(i) }, label = { Text(t, fontFamily = oldStandard) },
            colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Vintage.brass, selectedLabelColor = Vintage.ink),
        )
    }
}

/**
 * One open string: a tap measures against it, a long press plays its reference tone. [marked]
 * fills it brass.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun StringButton(label: String, desc: String, marked: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) = Box(
    contentAlignment = Alignment.Center,
    modifier = Modifier.size(width = 48.dp, height = 44.dp).clip(RoundedCornerShape(22.dp))
        .border(1.dp, if (marked) Vintage.amber else Vintage.brassDark, RoundedCornerShape(22.dp))
        .background(if (marked) Vintage.brass else Vintage.leather)
        .combinedClickable(onLongClick = onLongClick, onClick = onClick)
        .semantics { contentDescription = desc },
) { Text(label, color = if (marked) Vintage.ink else Vintage.cream, fontFamily = playfair, fontWeight = FontWeight.Bold) }
