/*
 * Maps the palette onto a Material 3 dark scheme: green for primary and secondary with black
 * content on primary, black background, dark gray surface and card gray for surface variants.
 * Slots left unset keep the defaults of darkColorScheme.
 */
package com.brivonor.music.shared.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * The app's dark Material theme, so that text and dialogs that set no colour of their own are
 * drawn light on the dark surfaces.
 */
@Composable
fun BrivonorTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = spotifyGreen,
            onPrimary = spotifyBlack,
            secondary = spotifyGreen,
            background = spotifyBlack,
            onBackground = spotifyWhite,
            surface = spotifyDarkGray,
            onSurface = spotifyWhite,
            surfaceVariant = spotifyCardGray,
            onSurfaceVariant = spotifySubtextGray
        ),
        content = content
    )
}
