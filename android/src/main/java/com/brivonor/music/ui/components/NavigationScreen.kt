/*
 * Defines the fixed set of navigation destinations, each pairing a display title with a filled
 * icon for its selected state and an outlined icon for its unselected state.
 */
package com.brivonor.music.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Home as HomeOutlined
import androidx.compose.material.icons.outlined.LibraryMusic as LibraryMusicOutlined
import androidx.compose.material.icons.outlined.Search as SearchOutlined
import androidx.compose.ui.graphics.vector.ImageVector

enum class NavigationScreen(val title: String, val selectedIcon: ImageVector, val unselectedIcon: ImageVector) {
    HOME("Home", Icons.Filled.Home, Icons.Outlined.HomeOutlined),
    SEARCH("Search", Icons.Filled.Search, Icons.Outlined.SearchOutlined),
    /**
     * Declaration order fixes the ordinal values and the order of entries, so reordering these
     * constants changes both.
     */
    LIBRARY("Your Library", Icons.Filled.LibraryMusic, Icons.Outlined.LibraryMusicOutlined);
}
