package com.brivonor.music.shared.ui.screens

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
import com.brivonor.music.shared.ui.theme.SpotifyCardGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

/**
 * Each lambda is stored once in this object, so every item and every recomposition gets the same
 * instance instead of a new one.
 */
internal object `ComposableSingletons$HomeScreenKt` {
    // Settings icon shown in the home screen header
    internal val `lambda$-1110264003`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "Settings",
            modifier = Modifier.size(26.dp),
            tint = SpotifyWhite,
        )
    }

    // Empty content of the round placeholder surface
    internal val `lambda$-1245200597`: @Composable () -> Unit = {}

    // Empty content of the placeholder title bar
    internal val `lambda$328845524`: @Composable () -> Unit = {}

    // Loading placeholder for a round (artist) item: circle plus a title bar
    internal val `lambda$-1675950756`: @Composable LazyItemScope.(Int) -> Unit = {
        Column(
            modifier = Modifier.width(120.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 110dp circle in the 120dp column is centered, leaving 5dp on each side; its
            // content is empty, so only shape and color show.
            Surface(
                modifier = Modifier.size(110.dp),
                shape = CircleShape,
                color = SpotifyCardGray,
                content = `lambda$-1245200597`,
            )
            Spacer(Modifier.height(8.dp))
            // The 80dp bar is centered under the circle by the column's alignment.
            Surface(
                modifier = Modifier.size(80.dp, 14.dp),
                shape = RoundedCornerShape(4.dp),
                color = SpotifyCardGray,
                content = `lambda$328845524`,
            )
        }
    }

    // Empty content of the square placeholder surface
    internal val `lambda$-483319286`: @Composable () -> Unit = {}

    // Empty content of the placeholder title bar
    internal val `lambda$1090726835`: @Composable () -> Unit = {}

    // Loading placeholder for a square (card) item: rounded square plus a title bar
    internal val `lambda$-914069445`: @Composable LazyItemScope.(Int) -> Unit = {
        Column(
            modifier = Modifier.width(150.dp),
        ) {
            // The square matches the 150dp column width exactly, so this column needs no
            // horizontal alignment.
            Surface(
                modifier = Modifier.size(150.dp),
                shape = RoundedCornerShape(8.dp),
                color = SpotifyCardGray,
                content = `lambda$-483319286`,
            )
            Spacer(Modifier.height(8.dp))
            // Column defaults to start alignment, so this 110dp bar sits flush left under the
            // 150dp square, leaving 40dp on the right.
            Surface(
                modifier = Modifier.size(110.dp, 14.dp),
                shape = RoundedCornerShape(4.dp),
                color = SpotifyCardGray,
                content = `lambda$1090726835`,
            )
        }
    }
}
