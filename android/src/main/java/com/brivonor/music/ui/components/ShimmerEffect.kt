/*
 * An infinite transition runs progress from -1 to 2 every 1200 ms and then restarts. The draw step
 * paints a rounded rectangle with a diagonal gradient band centred at progress times the width.
 * progress is read only inside drawBehind, so each frame redraws without recomposing, and composed
 * gives every modified element its own transition.
 */
package com.brivonor.music.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Draws a light band sweeping across a rounded area of width x height dp behind the content.
 */
fun Modifier.shimmerEffect(width: Int, height: Int, cornerRadius: Dp): Modifier = composed {
    val transition = rememberInfiniteTransition(label = "Shimmer")
    val progress = transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart),
        label = "ShimmerProgress"
    )
    drawBehind {
        // The size comes from the width and height arguments in dp, not from the element's
        // measured size: 100 at density 3 gives 300px.
        val areaWidth = width * density
        val areaHeight = height * density
        // With a 300px width, progress -1 puts the band's centre at -300, fully off the left edge.
        // Progress 0.5 puts it at 150, and progress 2 puts it at 600, past the right edge.
        val bandStart = areaWidth * progress.value
        drawRoundRect(
            brush = Brush.linearGradient(
                colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.12f), Color.Transparent),
                start = Offset(bandStart - areaWidth / 2f, 0f),
                end = Offset(bandStart + areaWidth / 2f, areaHeight)
            ),
            size = Size(areaWidth, areaHeight),
            cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
        )
    }
}
