package com.brivonor.music.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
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
 * Renders the chip at one list index. Selection is not held here: it comes from selectedChip and
 * changes only through onChipSelected.
 */
private class ChipItemContent(
    private val items: List<Any?>,
    private val selectedChip: String,
    private val onChipSelected: (String) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every item here must be a String; anything else throws ClassCastException.
        val chip = items[index] as String
        // Selection compares labels, so duplicate labels would both show as selected.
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
}
