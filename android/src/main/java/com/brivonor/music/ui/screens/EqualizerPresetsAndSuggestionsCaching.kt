/*
 * Helpers for the equalizer and home-suggestions parts of the settings screen. presetChips turns
 * EqualizerManager's preset names into lazy-row items, each drawn by presetItemContent.
 * eqCurvePreview and drawEqCurve draw the band gains as a clamped curve with a dot for each band.
 * The two callbacks forward slider and reset events to EqualizerManager.
 * homeSuggestionsCachingItem wraps onlineSuggestionsSection in a titled card and passes its state
 * holders through untouched.
 */
package com.brivonor.music.ui.screens

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.brivonor.music.playback.EqualizerManager
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifyWhite

fun LazyListScope.presetChips(
    context: Context,
    eqState: State<EqualizerManager.EqState>
) {
    // items needs a List, so the key set is copied into one before "Custom" is appended.
    val presets = EqualizerManager.PRESET_MAP.keys.toList()
    // "Custom" is always the last chip, after the presets in PRESET_MAP's key order.
    items(presets + "Custom") { presetName ->
        presetItemContent(
            presetName = presetName,
            context = context,
            eqState = eqState
        )
    }
}

/**
 * A full-size box holds one canvas, which hands the drawing to drawEqCurve with the canvas's
 * DrawScope.
 */
@Composable
internal fun eqCurvePreview(
    eqState: State<EqualizerManager.EqState>
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The 12dp inset keeps the edge dots and the 3dp stroke inside the box, since points reach
        // x = 0 and x = width.
        Canvas(modifier = Modifier.fillMaxSize().padding(12.dp)) {
            // this is the Canvas DrawScope, so drawEqCurve measures against the padded canvas
            // size.
            drawEqCurve(eqState, this)
        }
    }
}

/**
 * with(drawScope) makes the DrawScope the receiver, so dp.toPx() calls use its density.
 */
internal fun drawEqCurve(eqState: State<EqualizerManager.EqState>, drawScope: DrawScope) = with(drawScope) {
    val width = drawScope.size.width
    val height = drawScope.size.height
    // centerY is the 0 dB line.
    val centerY = height / 2f

    // Center line
    drawScope.drawLine(
        color = Color.DarkGray,
        start = androidx.compose.ui.geometry.Offset(0f, centerY),
        end = androidx.compose.ui.geometry.Offset(width, centerY),
        strokeWidth = 1.dp.toPx()
    )

    // Map band gains to points
    val bandGainsDb = eqState.value.bandGainsDb
    // bands sets the horizontal step between points below.
    val bands = bandGainsDb.size
    
    // Produces one point per stored gain, spread evenly from x = 0 to x = width. With 5 bands and
    // a 400 px width, the points sit at 0, 100, 200, 300 and 400.
    val points = bandGainsDb.mapIndexed { index, gainDb ->
        val x = (width / (bands - 1)) * index
        // Range is +/- 12dB
        val dbClamped = (gainDb / 12f).coerceIn(-1f, 1f)
        // Gains are clamped to ±12 dB and keep an 8dp margin from the edges. For example, at
        // height 200px with 8dp = 16px, +6 dB gives 0.5 × 84 = 42px above center, so y = 58.
        val y = centerY - (dbClamped * (height / 2f - 8.dp.toPx()))
        androidx.compose.ui.geometry.Offset(x, y)
    }

    val path = Path()
    // With no bands, the path stays empty and no dots are drawn.
    if (points.isNotEmpty()) {
        val first = points[0]
        path.moveTo(first.x, first.y)
        
        // For n points this adds n - 1 segments, each from point i to point i + 1.
        for (i in 0 until points.size - 1) {
            val p1 = points[i]
            val p2 = points[i + 1]
            // Cubic Bezier segment with both control points at the horizontal midpoint
            val controlX = (p1.x + p2.x) / 2f
            // Each control point shares its endpoint's y, so each segment stays between the two
            // gains and never overshoots them.
            path.cubicTo(
                x1 = controlX, y1 = p1.y,
                x2 = controlX, y2 = p2.y,
                x3 = p2.x, y3 = p2.y
            )
        }
    }

    // Draw the curve
    drawScope.drawPath(
        path = path,
        color = SpotifyGreen,
        style = Stroke(
            width = 3.dp.toPx()
        )
    )

    // Draw the dots representing individual bands
    for (p in points) {
        // Each band gets a 5 dp green dot with a 2 dp white center. The dots are drawn after the
        // curve, so they sit on top of the line.
        drawScope.drawCircle(
            color = SpotifyGreen,
            radius = 5.dp.toPx(),
            center = p
        )
        // This is drawn after the green circle so the white center stays on top.
        drawScope.drawCircle(
            color = SpotifyWhite,
            radius = 2.dp.toPx(),
            center = p
        )
    }
}

/**
 * Passes the band index and the new gain straight to EqualizerManager without range checks. The
 * sliders already limit values to -12..12.
 */
internal fun updateBandGainCallback(
    context: Context,
    index: Int,
    newGainDb: Float
) {
    EqualizerManager.updateBandGain(context, index, newGainDb)
}

/**
 * Forwards the reset to EqualizerManager and does not change any shown value itself.
 */
internal fun resetEqualizerCallback(
    context: Context
) {
    EqualizerManager.resetToFlat(context)
}

/**
 * Like the cloud backup item, this emits a header, a card and a trailing spacer into one lazy
 * item. It hands every state holder, including the two MutableState dialog flags, to
 * onlineSuggestionsSection unread.
 */
@Composable
internal fun LazyItemScope.homeSuggestionsCachingItem(
    context: Context,
    isOnlineSuggestionsEnabled: State<Boolean>,
    isDisableOnlineSuggestionsDialogVisible: MutableState<Boolean>,
    isEnhancePlaylistsEnabled: State<Boolean>,
    refreshIntervalHours: State<Int>,
    isEraseSuggestionsDialogVisible: MutableState<Boolean>
) {
    Text(
        text = "Home Suggestions Caching",
        style = MaterialTheme.typography.titleMedium,
        color = SpotifyGreen,
        modifier = Modifier.padding(bottom = 8.dp)
    )
    // Clipping to the 8 dp RoundedCornerShape cuts everything inside the card to the rounded
    // corners.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
        color = SpotifyCardGray
    ) {
        onlineSuggestionsSection(
            context = context,
            isOnlineSuggestionsEnabled = isOnlineSuggestionsEnabled,
            isDisableOnlineSuggestionsDialogVisible = isDisableOnlineSuggestionsDialogVisible,
            isEnhancePlaylistsEnabled = isEnhancePlaylistsEnabled,
            refreshIntervalHours = refreshIntervalHours,
            isEraseSuggestionsDialogVisible = isEraseSuggestionsDialogVisible
        )
    }
    // 24 dp gap before the next settings section.
    Spacer(modifier = Modifier.height(24.dp))
}
