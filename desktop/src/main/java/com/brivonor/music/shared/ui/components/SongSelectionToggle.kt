package com.brivonor.music.shared.ui.components

import androidx.compose.runtime.MutableState
import com.brivonor.music.shared.data.model.Song

internal class SongSelectionToggle(
    private val isSelected: Boolean,
    private val song: Song,
    private val selectedSongIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set instead of mutating, so the state change is observed; isSelected is
        // fixed at construction.
        selectedSongIds.value = if (isSelected) {
            selectedSongIds.value - song.id
        } else {
            selectedSongIds.value + song.id
        }
    }
}
