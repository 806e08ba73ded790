/*
 * Renders a modal bottom sheet that shows the current settings and reports each change through a
 * callback instead of changing Settings itself. SettingsSheet reads s.a4, s.haptics and lang. Each
 * control calls onA4, onHaptics or onLang with the new value, so the caller must pass updated
 * values back before the sheet shows the change. The sheet scrolls and stacks a banner, pitch
 * calibration, a haptics switch, language chips and an about text. The private helpers Title, Knob
 * and LangChip give the headings, the round step buttons and the chips a shared look.
 */
package com.quanenor.stamton.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanenor.stamton.BuildConfig
import com.quanenor.stamton.R
import com.quanenor.stamton.Settings

/** Settings bottom sheet: calibration, haptics, language and about. */
@Composable
fun SettingsSheet(
    s: Settings,
    lang: String,
    onDismiss: () -> Unit,
    onA4: (Int) -> Unit,
    onHaptics: (Boolean) -> Unit,
    onLang: (String) -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height. A swipe down or a tap
    // on the scrim calls onDismiss, and the caller decides whether to stop showing the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color(0xFF1E150E),
    ) {
        // verticalScroll lets the sections run past the screen height. navigationBarsPadding keeps
        // the last item clear of the system navigation bar.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Hero banner: photo with the Markus mark and the brand title.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .clip(RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Children of the Box draw in order: photo, gradient, Markus, then text, so the
                // title ends up on top. Crop fills the whole 150.dp box without distorting the
                // photo.
                Image(
                    painter = painterResource(R.drawable.hero),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(150.dp),
                    contentScale = ContentScale.Crop,
                )
                // dark gradient wash over the photo
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(150.dp)
                        .background(Brush.verticalGradient(listOf(
                            Color.Transparent, Color.Black.copy(alpha = 0.75f),
                        )))
                )
                // Drawn after the gradient, so it is not darkened by the wash. At 146.dp tall it
                // stays just inside the 150.dp banner.
                Markus(
                    animated = false,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 4.dp)
                        .height(146.dp),
                )
                Column(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(14.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The string is uppercased at runtime, so the letter case in the resource does
                    // not matter.
                    Text(
                        stringResource(R.string.brand_first).uppercase(),
                        color = Vintage.brass, fontSize = 11.sp,
                        fontFamily = cinzel, letterSpacing = 5.sp,
                    )
                    // The TextStyle brush fills the glyphs with Vintage.goldText. The size, style,
                    // weight and family passed beside it still apply.
                    Text(
                        stringResource(R.string.app_name),
                        // gold brush fill for the title
                        style = TextStyle(brush = Vintage.goldText),
                        fontSize = 24.sp, fontStyle = FontStyle.Italic,
                        fontWeight = FontWeight.Black, fontFamily = playfair,
                    )
                }
            }

            Spacer(Modifier.height(18.dp))
            Title(stringResource(R.string.calibration))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The knobs send s.a4 plus or minus one as is. Only the slider confines values to
                // 430..450.
                Knob("−") { onA4(s.a4 - 1) }
                // A range of 430..450 with steps = 19 gives 21 stops one Hz apart: 19 inner stops
                // plus the two ends. toInt() then reports whole hertz, for example 437.0 becomes
                // 437. onValueChange fires throughout a drag, so onA4 may be called many times per
                // gesture.
                Slider(
                    value = s.a4.toFloat(),
                    onValueChange = { onA4(it.toInt()) },
                    valueRange = 430f..450f,
                    steps = 19,
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                    colors = SliderDefaults.colors(
                        thumbColor = Vintage.brass,
                        activeTrackColor = Vintage.amber,
                        inactiveTrackColor = Vintage.brassDark,
                    ),
                )
                Knob("+") { onA4(s.a4 + 1) }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Shows s.a4 as passed in, so the number changes only after the caller recomposes
                // with new Settings.
                Text(
                    "A4 = ${s.a4} Hz",
                    color = Vintage.amber,
                    fontSize = 22.sp, fontFamily = oldStandard, fontWeight = FontWeight.Bold,
                )
                // Reset always sends 440. clip comes before clickable so the ripple is rounded.
                // padding comes after clickable so the tap area includes the space around the
                // text.
                Text(
                    stringResource(R.string.reset),
                    color = Vintage.brass, fontSize = 12.sp,
                    fontFamily = cinzel,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable { onA4(440) }.padding(8.dp),
                )
            }
            Text(
                stringResource(R.string.calibration_hint),
                color = Vintage.cream.copy(alpha = 0.6f), fontSize = 13.sp, fontFamily = oldStandard,
            )

            Spacer(Modifier.height(18.dp))
            // weight(1f) on the label takes the free width and pushes the switch to the right
            // edge.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    stringResource(R.string.haptics),
                    color = Vintage.cream, fontSize = 15.sp, fontFamily = oldStandard,
                    modifier = Modifier.weight(1f),
                )
                // onHaptics receives the switch's new checked state directly.
                Switch(
                    checked = s.haptics, onCheckedChange = onHaptics,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Vintage.ink, checkedTrackColor = Vintage.brass,
                    ),
                )
            }

            Spacer(Modifier.height(18.dp))
            Title(stringResource(R.string.language))
            // A chip is selected only when lang equals its code exactly, so any other value leaves
            // both chips unselected. The labels are fixed strings, so each language always shows
            // its own name.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                LangChip("Svenska", lang == "sv") { onLang("sv") }
                LangChip("English", lang == "en") { onLang("en") }
            }

            Spacer(Modifier.height(18.dp))
            Title(stringResource(R.string.about))
            // about_body takes one format argument, filled here with the build's version name.
            Text(
                stringResource(R.string.about_body, BuildConfig.VERSION_NAME),
                color = Vintage.cream.copy(alpha = 0.6f), fontSize = 13.sp, fontFamily = oldStandard,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Section heading: the text is uppercased and gets 6.dp of bottom padding to separate it from its
 * controls.
 */
@Composable
private fun Title(t: String) = Text(
    t.uppercase(), color = Vintage.brass, fontFamily = cinzel, fontSize = 13.sp,
    fontWeight = FontWeight.Bold, letterSpacing = 2.sp, modifier = Modifier.padding(bottom = 6.dp),
)

/**
 * A 40.dp square with a 20.dp corner radius is a circle. clip comes before background and
 * clickable, so both the brass fill and the ripple stay circular.
 */
@Composable
private fun Knob(t: String, on: () -> Unit) = Box(
    contentAlignment = Alignment.Center,
    modifier = Modifier.width(40.dp).height(40.dp).clip(RoundedCornerShape(20.dp))
        .background(Vintage.brassBrush).clickable(onClick = on),
) { Text(t, color = Vintage.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold) }

/**
 * sel switches the border, the fill and the text colour together. clip comes before clickable so
 * the ripple follows the rounded shape. padding comes after clickable so the whole chip, not just
 * the text, responds to taps.
 */
@Composable
private fun LangChip(t: String, sel: Boolean, on: () -> Unit) = Box(
    Modifier.clip(RoundedCornerShape(18.dp))
        .border(1.dp, if (sel) Vintage.amber else Vintage.brassDark, RoundedCornerShape(18.dp))
        .background(if (sel) Vintage.brass else Color.Transparent)
        .clickable(onClick = on)
        .padding(horizontal = 16.dp, vertical = 8.dp),
) { Text(t, color = if (sel) Vintage.ink else Vintage.cream, fontFamily = playfair, fontWeight = FontWeight.Bold) }
