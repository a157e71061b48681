package com.brivonor.music

import com.brivonor.music.data.model.Playlist
import com.brivonor.music.ui.components.NavigationScreen

/**
 * Basic Navigation Router States to manage main tabs, playlist pages, and configs.
 */
sealed interface ScreenState {
    data class MainTab(val tab: NavigationScreen) : ScreenState
    data class PlaylistDetail(val playlist: Playlist) : ScreenState
    /**
     * Settings takes no arguments, so one shared object serves every visit.
     */
    object Settings : ScreenState
}
