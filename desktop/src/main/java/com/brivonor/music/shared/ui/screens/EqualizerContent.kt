/*
 * Renders the equalizer body from one EqState holder: a row of preset chips, a curve drawn from
 * the band gains, one slider per band and a reset button. Every value shown is read from
 * eqState.value, and every user action goes to EqualizerManager with the same context. The widgets
 * therefore keep no gain state of their own and only change once eqState carries the new values.
 * presetItemContent draws a single chip. It is reached through presetChips, which fills the
 * LazyRow below.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.playback.EqualizerManager
import com.brivonor.music.shared.ui.theme.SpotifyBlack
import com.brivonor.music.shared.ui.theme.SpotifyCardBg
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

// Equalizer body of the settings screen: the preset row, the per-band gain
// sliders and the reset button.
@Composable
internal fun EqualizerContent(
    eqState: State<EqualizerManager.EqState>,
    context: Any?
) {
    Column {
        HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp), color = SpotifyBlack)

        // -- Preset Selector --
        Text("Preset Profile", color = SpotifySubtextGray, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
        Spacer(modifier = Modifier.height(8.dp))
        // presetChips adds one item per preset name plus Custom, and the LazyRow scrolls sideways
        // when the chips are wider than the section.
        LazyRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            presetChips(context, eqState)
        }

        Spacer(modifier = Modifier.height(16.dp))

        // -- Equalizer Sliders --
        Text("Frequency Gain Response", color = SpotifySubtextGray, style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
        Spacer(modifier = Modifier.height(8.dp))

        // -- Frequency Response Representation --
        Surface(
            modifier = Modifier.fillMaxWidth().height(100.dp).clip(RoundedCornerShape(8.dp)),
            color = SpotifyBlack
        ) {
            // The inset keeps the 3 dp stroke at ±12 dB inside the rounded Surface.
            Canvas(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                // eqState.value is read inside the draw block, so each new EqState redraws the
                // curve.
                val gains = eqState.value.bandGainsDb
                // size is the Canvas area inside the 16 dp padding, so every x and y below is
                // measured from that inset box.
                val width = size.width
                val height = size.height

                val path = Path().apply {
                    // Maps gain to y so +12 dB sits at the top, 0 dB at mid-height and -12 dB at
                    // the bottom. With a 68 px height, +6 dB gives 34 - 0.5 * 34 = 17. gains must
                    // hold at least one entry, or gains[0] throws.
                    var firstY = ((height / 2) - (gains[0] / 12f) * (height / 2))
                    // The curve starts at the left edge, at the height of the first band.
                    moveTo(0f, firstY)
                    for (i in 1 until gains.size) {
                        val gain = gains[i]
                        // Gains are not clamped here. For example, +18 dB gives height/2 - 1.5 *
                        // height/2 = -height/4, which is above the drawing area.
                        val y = ((height / 2) - (gain / 12f) * (height / 2))
                        // Bands are spread evenly from x = 0 to x = width. With 5 gains and a 400
                        // px width, the step is 100 px. With a single gain the loop never runs, so
                        // there is no divide by zero.
                        val prevX = (i - 1) * (width / (gains.size - 1))
                        // The last band lands exactly at x = width, because i reaches gains.size -
                        // 1.
                        val currX = i * (width / (gains.size - 1))
                        val controlX = (prevX + currX) / 2f
                        // Both control points share the midpoint x, one at the previous y and one
                        // at the new y. This gives an S-shaped segment that never rises or falls
                        // past its two end gains, so the curve stays within the ±12 dB area.
                        cubicTo(controlX, firstY, controlX, y, currX, y)
                        // Carries this band's y forward as the start height of the next segment.
                        firstY = y
                    }
                }
                // The 3 dp stroke width is turned into pixels for the current density.
                drawPath(path, color = Color(0xFF1DB954), style = Stroke(width = 3.dp.toPx()))
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Rows follow BAND_FREQUENCIES, while the curve above follows the length of bandGainsDb.
        // The index is the band number passed to setBandGainDb.
        EqualizerManager.BAND_FREQUENCIES.forEachIndexed { index, label ->
            val gains = eqState.value.bandGainsDb
            // Bands without a stored gain show as flat
            val dbValue = gains.getOrElse(index) { 0f }
            // Each band gets a label row above its slider. The slider's onValueChange passes every
            // step through updateBandGainCallback with this band's index.
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // The frequency label from BAND_FREQUENCIES is shown exactly as stored.
                    Text(label, color = SpotifyWhite, style = MaterialTheme.typography.bodyMedium)
                    // Only positive gains get an explicit "+". Negative values carry their own
                    // sign, and zero shows as "0 dB" in gray.
                    Text(
                        text = "${if (dbValue > 0f) "+" else ""}${dbValue.toInt()} dB",
                        color = if (dbValue == 0f) SpotifySubtextGray else SpotifyGreen,
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold)
                    )
                }
                // 23 steps over -12..12 give 25 stops, one per whole dB, so dbValue.toInt() in the
                // label loses nothing.
                Slider(
                    value = dbValue,
                    onValueChange = { db -> updateBandGainCallback(context, index, db) },
                    valueRange = -12f..12f,
                    steps = 23,
                    colors = SliderDefaults.colors(
                        thumbColor = SpotifyGreen,
                        activeTrackColor = SpotifyGreen,
                        inactiveTrackColor = SpotifyBlack
                    )
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // The reset button calls resetEqualizerCallback, which forwards context to
        // EqualizerManager.resetToFlat. The sliders and curve only move once eqState reports the
        // new gains.
        OutlinedButton(
            onClick = { resetEqualizerCallback(context) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = SpotifyBlack,
                contentColor = SpotifyGreen
            ),
            border = BorderStroke(1.dp, SpotifyGreen)
        ) {
            Text("Reset All Bands to Flat")
        }
    }
}

// One preset chip of the equalizer's preset row.
@Composable
internal fun presetItemContent(
    presetName: String,
    context: Any?,
    eqState: State<EqualizerManager.EqState>
) {
    // The same presetName string drives the check mark, the label and selectPreset. So the Custom
    // chip also calls selectPreset with "Custom", and it is marked active whenever the state's
    // presetName is "Custom".
    val isActive = eqState.value.presetName == presetName
    // A chip is highlighted only when the active preset name equals its name exactly.
    FilterChip(
        selected = isActive,
        onClick = { EqualizerManager.selectPreset(context, presetName) },
        label = { Text(presetName, style = MaterialTheme.typography.labelMedium) },
        leadingIcon = if (isActive) {
            { Icon(Icons.Default.Check, null, Modifier.size(14.dp)) }
        } else null,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = SpotifyGreen.copy(alpha = 0.15f),
            selectedLabelColor = SpotifyGreen,
            selectedLeadingIconColor = SpotifyGreen,
            containerColor = SpotifyCardBg,
            labelColor = SpotifySubtextGray
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = isActive,
            borderColor = if (isActive) SpotifyGreen else Color.Transparent,
            selectedBorderColor = SpotifyGreen,
            borderWidth = 1.dp,
            selectedBorderWidth = 1.dp
        )
    )
}
