/*
 * Draws one selectable filter chip whose highlight comes from comparing its own label with the
 * currently selected label, and a tap passes the chip's label back to the caller.
 */
package com.brivonor.music.ui.screens

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifyWhite

/**
 * Renders one chip. Selection is not held here: it comes from selectedChip and
 * changes only through onChipSelected.
 */
@Composable
internal fun ChipItemContent(chip: String, selectedChip: String, onChipSelected: (String) -> Unit) {
    // The chip shows as selected when the two strings are equal, e.g. chip "Rock" with
    // selectedChip "Rock"; it then switches to a green container with a black label.
    FilterChip(
        selected = selectedChip == chip,
        onClick = { onChipSelected(chip) },
        label = { Text(text = chip) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = SpotifyCardGray,
            labelColor = SpotifyWhite,
            selectedContainerColor = SpotifyGreen,
            selectedLabelColor = SpotifyBlack
        ),
        shape = RoundedCornerShape(16.dp)
    )
}
