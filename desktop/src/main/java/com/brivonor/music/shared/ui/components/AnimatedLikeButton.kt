/*
 * Draws a heart toggle whose icon, label and tint follow isLiked, while each click briefly
 * enlarges the icon. A click sets isBouncing, which moves the spring target to 1.35x. When the
 * spring settles, the finished listener clears the flag, which sends the target back to 1.0x. The
 * like state itself is owned by the caller through onLikeToggle.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray

/**
 * A highly cinematic and interactive "Like" button component featuring fluid, bouncy spring scaling
 * when interacted with.
 */
@Composable
fun AnimatedLikeButton(
    isLiked: Boolean,
    onLikeToggle: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp
) {
    // We use a custom trigger to ensure the bounce animation always plays on click,
    // even if the "like" status is currently "liked" (which yields to Favorite icon)
    var isBouncing by remember { mutableStateOf(false) }

    // A low-stiffness, medium-bouncy spring overshoots on the way up and on the way back, so one
    // click gives a grow-and-settle bounce rather than a fixed step.
    val scale by animateFloatAsState(
        targetValue = if (isBouncing) 1.35f else 1.0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "HeartScale",
        finishedListener = {
            if (isBouncing) {
                // Resetting only after the enlarge phase finishes lets the return to 1.0x play as
                // a second animation. The listener runs again when that one ends, but the flag is
                // already false by then.
                isBouncing = false
            }
        }
    )

    // The touch target is 1.6 times the icon size, so the default 24dp icon gives a 38.4dp button.
    IconButton(
        onClick = {
            isBouncing = true
            onLikeToggle()
        },
        modifier = modifier.size(iconSize * 1.6f)
    ) {
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.Center
        ) {
            val icon = if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder
            val contentDesc = if (isLiked) "Unlike" else "Like"
            val tint = if (isLiked) spotifyGreen else spotifySubtextGray
            
            Icon(
                imageVector = icon,
                contentDescription = contentDesc,
                tint = tint,
                modifier = Modifier
                    .size(iconSize)
                    .scale(scale)
            )
        }
    }
}
