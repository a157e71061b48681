/*
 * Builds reusable composable lambdas for the home screen: a white settings gear and two gray
 * placeholder items, one round and one square. The placeholder lambdas take a LazyItemScope
 * receiver and an index, so they fit lazy list item content; they ignore the index, so every item
 * looks the same. Each placeholder stacks an image surface, an 8dp gap and a 14dp-high label bar
 * in a fixed-width column.
 */
package com.brivonor.music.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * Draws the outlined gear at 26dp; the content description gives screen readers a label.
 */
internal val settingsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Settings,
        contentDescription = "Settings",
        modifier = Modifier.size(26.dp),
        tint = spotifyWhite
    )
}

/**
 * Empty content, so the circle surface shows only its gray fill.
 */
private val roundItemImage: @Composable () -> Unit = {}

private val roundItemLabel: @Composable () -> Unit = {}

// Gray placeholder item: a round image with a short label bar below it.
internal val roundPlaceholderItem: @Composable LazyItemScope.(index: Int) -> Unit = {
    Column(
        modifier = Modifier.width(120.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 110dp circle sits centered in the 120dp column, leaving 5dp on each side.
        Surface(
            modifier = Modifier.size(110.dp),
            shape = CircleShape,
            color = spotifyCardGray,
            content = roundItemImage
        )
        // With this gap the item is 110 + 8 + 14 = 132dp tall.
        Spacer(modifier = Modifier.height(8.dp))
        Surface(
            modifier = Modifier.size(80.dp, 14.dp),
            shape = RoundedCornerShape(4.dp),
            color = spotifyCardGray,
            content = roundItemLabel
        )
    }
}

/**
 * Empty content, so the square surface shows only its gray fill.
 */
private val squareItemImage: @Composable () -> Unit = {}

private val squareItemLabel: @Composable () -> Unit = {}

// Gray placeholder item: a rounded square image with a label bar below it.
internal val squarePlaceholderItem: @Composable LazyItemScope.(index: Int) -> Unit = {
    Column(
        modifier = Modifier.width(150.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The image fills the full 150dp width, so aligning to Start only affects the shorter
        // label bar.
        Surface(
            modifier = Modifier.size(150.dp),
            shape = RoundedCornerShape(8.dp),
            color = spotifyCardGray,
            content = squareItemImage
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The 110dp label is start-aligned, leaving 40dp empty on its right; the item is 150 + 8 +
        // 14 = 172dp tall.
        Surface(
            modifier = Modifier.size(110.dp, 14.dp),
            shape = RoundedCornerShape(4.dp),
            color = spotifyCardGray,
            content = squareItemLabel
        )
    }
}
