/*
 * Marks this row's song as selected by writing its id into the shared selection state.
 */
package com.brivonor.music.ui.components

import androidx.compose.runtime.MutableState
import com.brivonor.music.data.model.Song

internal class SelectSongAction(
    private val song: Song,
    private val selectedSongId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedSongId.value = song.id
    }
}
