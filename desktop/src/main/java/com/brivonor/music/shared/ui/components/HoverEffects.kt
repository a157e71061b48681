/*
 * Adds a hover-driven scale and opacity animation to any modifier, and wraps a Material 3 icon
 * button with it. The hover flag comes from an interaction source. The icon button passes one
 * source to both the modifier and the button, so the animation and the button respond to the same
 * hover events. Scale follows a bouncy, low-stiffness spring, while opacity uses the default
 * animation spec.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonColors
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Hover animation utilities for UI components
 */

/**
 * Adds a scale and alpha animation when hovered
 */
@Composable
fun Modifier.hoverEffect(
    hoverScale: Float = 1.15f,
    interactionSource: MutableInteractionSource? = null
): Modifier {
    // With a null source, the modifier creates and remembers its own, so hover is then tracked
    // only inside this modifier.
    val actualInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    val isHovered by actualInteractionSource.collectIsHoveredAsState()

    // At the default 1.15f, hovering moves the scale from 1 to 1.15 on an underdamped spring, so
    // it overshoots slightly before settling.
    val scale by animateFloatAsState(
        targetValue = if (isHovered) hoverScale else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "HoverScale"
    )

    // Unhovered content is drawn at 85% opacity and becomes fully opaque on hover.
    val alpha by animateFloatAsState(
        targetValue = if (isHovered) 1f else 0.85f,
        label = "HoverAlpha"
    )

    // The hoverable modifier is what feeds enter and exit events into the source. Without it,
    // isHovered stays false unless another component emits hover on the same source.
    return this
        .hoverable(actualInteractionSource)
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
            this.alpha = alpha
        }
}

/**
 * Icon button with hover animation
 */
@Composable
fun HoverIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: IconButtonColors = IconButtonDefaults.iconButtonColors(),
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    content: @Composable () -> Unit
) {
    // The scale is fixed at 1.15 here, and the same interactionSource reaches both hoverEffect and
    // IconButton.
    IconButton(
        onClick = onClick,
        modifier = modifier.hoverEffect(
            hoverScale = 1.15f,
            interactionSource = interactionSource
        ),
        enabled = enabled,
        colors = colors,
        interactionSource = interactionSource,
        content = content
    )
}
