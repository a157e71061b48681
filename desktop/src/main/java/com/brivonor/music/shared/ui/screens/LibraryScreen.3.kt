/*
 * Private composables for the library header: a search icon and a plus icon whose glyph and tint
 * follow shared MutableState flags, a toggle for the actions flag, and a card that hosts
 * LibraryActionsPanel. The caller owns all the flags and rotation states and passes the same
 * instances here, so a change made in one function shows up in the others. Opening the actions
 * panel through the toggle switches search off, so the two are never turned on together by it.
 */
package com.brivonor.music.shared.ui.screens

import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.ui.ManagedActivityResultLauncher
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifyWhite

@Composable
private fun SearchIcon(searchIconRotation: State<Float>, isSearchActive: MutableState<Boolean>) {
    // The rotation is read inside the graphicsLayer lambda, so an animating angle is applied at
    // the layer stage rather than through recomposition.
    Icon(
        imageVector = if (isSearchActive.value) Icons.Filled.Close else Icons.Filled.Search,
        contentDescription = "Search Library",
        modifier = Modifier.graphicsLayer { rotationZ = searchIconRotation.value },
        tint = if (isSearchActive.value) spotifyGreen else spotifyWhite
    )
}

@Composable
private fun PlusIcon(plusIconRotation: State<Float>, isPlusChoiceDialogVisible: MutableState<Boolean>) {
    // Green while the actions panel is open, white otherwise.
    Icon(
        imageVector = Icons.Filled.Add,
        contentDescription = "Library Actions",
        modifier = Modifier.graphicsLayer { rotationZ = plusIconRotation.value },
        tint = if (isPlusChoiceDialogVisible.value) spotifyGreen else spotifyWhite
    )
}

// Opening the actions closes an active search.
private fun TogglePlusChoiceDialog(
    isPlusChoiceDialogVisible: MutableState<Boolean>,
    isSearchActive: MutableState<Boolean>
) {
    isPlusChoiceDialogVisible.value = !isPlusChoiceDialogVisible.value
    // Example: panel false and search true becomes panel true and search false; closing the panel
    // leaves search as it is.
    if (isPlusChoiceDialogVisible.value && isSearchActive.value) {
        isSearchActive.value = false
    }
}

@Composable
private fun LibraryActionsContent(
    audioPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    isPlusChoiceDialogVisible: MutableState<Boolean>,
    isCreatePlaylistDialogVisible: MutableState<Boolean>,
    isCreateArtistDialogVisible: MutableState<Boolean>,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // The clip comes after padding, so the rounded 12.dp corners cut the gray card inside the
    // 16.dp inset.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(12.dp)),
        color = spotifyCardGray
    ) {
        LibraryActionsPanel(
            audioPickerLauncher,
            isPlusChoiceDialogVisible,
            isCreatePlaylistDialogVisible,
            isCreateArtistDialogVisible
        )
    }
}
