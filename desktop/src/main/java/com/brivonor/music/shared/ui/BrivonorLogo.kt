package com.brivonor.music.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * Vector drawing of the Brivonor icon: a rounded square with a gradient
 * border ring, a dark inset, a gradient disc and a four-pointed star filled
 * with the same gradient as the disc.
 */
@Composable
fun BrivonorLogoIcon(modifier: Modifier = Modifier.size(38.dp)) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height

        // With no start or end given, this gradient spans the whole drawing area.
        val border = Brush.linearGradient(
            colors = listOf(Color(0xFF1ED760), Color(0xFF38BDF8), Color(0xFFC084FC)),
        )
        // The disc and the star share this brush in canvas coordinates, so the star shows the
        // disc's colours wherever it lies.
        val disc = Brush.linearGradient(
            colors = listOf(Color(0xFF1ED760), Color(0xFF10B981), Color(0xFF06B6D4), Color(0xFF8B5CF6), Color(0xFFEC4899)),
            start = Offset(0f, 0f),
            end = Offset(w, h),
        )
        // Corners are 22% of each side, about 8.4dp at 38dp. The 0.04w border stroke is centred on
        // the edge, so its inner half ends at 0.02w, where the dark inset begins.
        val cornerRadius = CornerRadius(w * 0.22f, h * 0.22f)

        // Gradient border ring around the rounded square.
        drawRoundRect(
            brush = border,
            cornerRadius = cornerRadius,
            style = Stroke(width = w * 0.04f),
        )
        // Inset dark rounded square.
        drawRoundRect(
            color = Color(0xFF07090C),
            topLeft = Offset(w * 0.02f, h * 0.02f),
            size = Size(w * 0.96f, h * 0.96f),
            cornerRadius = cornerRadius,
            style = Fill,
        )
        // Gradient disc.
        drawCircle(
            brush = disc,
            radius = w * 0.32f,
            center = Offset(w * 0.44f, h * 0.50f),
        )
        // Four-pointed star centred at (0.62w, 0.5h): each edge is a quadratic
        // curve pulled toward the centre. It is stroked in the dark colour first
        // to separate it from the disc, then filled with the disc gradient.
        val cut = Path().apply {
            // Each curve uses the centre as its control point, so the edges bow inward. The star
            // spans 0.34w to 0.88w, past the disc's right edge at 0.76w.
            moveTo(w * 0.62f, h * 0.16f)          // top tip
            // top → left tip.
            quadraticTo(w * 0.62f, h * 0.50f, w * 0.34f, h * 0.50f)
            // left → bottom tip.
            quadraticTo(w * 0.62f, h * 0.50f, w * 0.62f, h * 0.84f)
            // bottom → right tip.
            quadraticTo(w * 0.62f, h * 0.50f, w * 0.88f, h * 0.50f)
            // right → top tip.
            quadraticTo(w * 0.62f, h * 0.50f, w * 0.62f, h * 0.16f)
            close()
        }
        // Draw order matters. The fill drawn next covers the inner half of this 0.08w stroke,
        // leaving a 0.04w dark outline.
        drawPath(path = cut, color = Color(0xFF07090C), style = Stroke(width = w * 0.08f))
        drawPath(path = cut, brush = disc, style = Fill)
    }
}

/**
 * Header row with the Brivonor logo on the left followed by a bold
 * "Brivonor" title.
 */
@Composable
fun BrivonorHeader(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BrivonorLogoIcon(Modifier.size(38.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            "Brivonor",
            color = spotifyWhite,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
