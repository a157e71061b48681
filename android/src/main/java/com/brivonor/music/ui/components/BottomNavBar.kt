/*
 * Bottom navigation bar with one tab for every NavigationScreen entry. It keeps no state of its
 * own: it compares currentScreen with each entry to decide the icon and colors, and reports taps
 * through onScreenSelected so the caller changes the screen.
 */
package com.brivonor.music.ui.components

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * Spotify-like bottom navigation bar.
 */
@Composable
fun BottomNavBar(
    currentScreen: NavigationScreen,
    onScreenSelected: (NavigationScreen) -> Unit
) {
    // Black container with white for the selected tab and grey for the rest. The screen title
    // serves as both the label and the icon's content description.
    NavigationBar(containerColor = spotifyBlack) {
        // Tabs appear in the declaration order of NavigationScreen entries, so reordering the enum
        // reorders the bar.
        NavigationScreen.entries.forEach { screen ->
            val isSelected = currentScreen == screen

            // Keyed on both the callback and the screen so each tab keeps its own lambda across
            // recomposition and never calls a stale callback.
            val onClick = remember(onScreenSelected, screen) { { onScreenSelected(screen) } }

            // The indicator matches the bar color, so selection shows only through the selected
            // icon and white tint.
            NavigationBarItem(
                selected = isSelected,
                onClick = onClick,
                icon = {
                    Icon(
                        imageVector = if (isSelected) screen.selectedIcon else screen.unselectedIcon,
                        contentDescription = screen.title
                    )
                },
                label = { Text(screen.title) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = spotifyWhite,
                    selectedTextColor = spotifyWhite,
                    indicatorColor = spotifyBlack,
                    unselectedIconColor = spotifySubtextGray,
                    unselectedTextColor = spotifySubtextGray
                )
            )
        }
    }
}
