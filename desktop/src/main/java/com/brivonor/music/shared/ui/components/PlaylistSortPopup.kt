/*
 * Shows an animated popup for choosing a playlist's sort order and writes each choice straight to
 * MusicRepository. On opening, the saved sort type is split into two pieces of local state, a
 * criteria string and a descending flag. applySort later recombines them into a PlaylistSortType.
 * One MutableTransitionState drives both the early return and AnimatedVisibility, so the popup
 * stays composed until its exit animation has settled. SortCriteriaRow draws each of the three
 * selectable options.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SortByAlpha
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.theme.SpotifyBlack
import com.brivonor.music.shared.ui.theme.SpotifyDarkGray
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

/**
 * Popup for choosing how a playlist is ordered, by title, by artist or manually, plus an
 * ascending/descending toggle.
 */
@Composable
fun PlaylistSortPopup(
    isVisible: Boolean,
    playlistId: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Starting at false means the enter animation plays even when the popup is first composed with
    // isVisible already true.
    val transitionState = remember { MutableTransitionState(false) }
    // The target is set from an effect, so the first composition after isVisible becomes true
    // renders nothing. The popup appears on the recomposition that follows the state change.
    LaunchedEffect(isVisible) {
        // Setting the target starts the enter or exit animation. currentState catches up only when
        // that animation settles, which is what the shouldRender check below relies on.
        transitionState.targetState = isVisible
    }

    // The popup stays composed while either state is true, so it remains on screen through the 180
    // ms exit animation after isVisible turns false. It is removed only once that animation has
    // finished.
    val shouldRender = transitionState.currentState || transitionState.targetState
    // Returning here skips every remember call below, so their values leave the composition while
    // the popup is hidden and are built afresh on the next opening.
    if (!shouldRender) return

    // Get saved sort preference
    val currentSavedSort = remember(playlistId, isVisible) {
        // Keyed on isVisible as well, so each reopening rereads the saved sort. A playlist with no
        // saved sort is treated as MANUAL.
        MusicRepository.getPlaylistSortType(playlistId) ?: MusicRepository.PlaylistSortType.MANUAL
    }

    // Internal state mapping for the UI toggler
    var isDescending by remember(currentSavedSort) {
        // Keyed on the saved sort, so a local direction change is discarded whenever a different
        // saved value is read. MANUAL starts ascending.
        mutableStateOf(
            currentSavedSort == MusicRepository.PlaylistSortType.TITLE_DESC ||
            currentSavedSort == MusicRepository.PlaylistSortType.ARTIST_DESC
        )
    }
    
    // The else branch covers TITLE_ASC and TITLE_DESC. For example, TITLE_DESC gives "TITLE" with
    // isDescending true.
    var activeSortCriteria by remember(currentSavedSort) {
        mutableStateOf(
            when (currentSavedSort) {
                // Both artist directions collapse to "ARTIST". The direction survives only in
                // isDescending.
                MusicRepository.PlaylistSortType.ARTIST_ASC, MusicRepository.PlaylistSortType.ARTIST_DESC -> "ARTIST"
                MusicRepository.PlaylistSortType.MANUAL -> "MANUAL"
                else -> "TITLE"
            }
        )
    }

    // Maps the chosen criteria and direction to a sort type and applies it to the playlist
    val applySort = remember(playlistId) {
        { criteria: String, descending: Boolean ->
            val sortType = when {
                // MANUAL is checked first, so its direction flag is ignored. Any criteria other
                // than "MANUAL" or "ARTIST" falls through to a title sort. For example, ("ARTIST",
                // true) gives ARTIST_DESC, and ("TITLE", false) gives TITLE_ASC.
                criteria == "MANUAL" -> MusicRepository.PlaylistSortType.MANUAL
                // Worked example: a saved ARTIST_DESC opens as ("ARTIST", true). Flipping the pill
                // then sends ("ARTIST", false), which this branch turns into ARTIST_ASC.
                criteria == "ARTIST" && !descending -> MusicRepository.PlaylistSortType.ARTIST_ASC
                criteria == "ARTIST" && descending -> MusicRepository.PlaylistSortType.ARTIST_DESC
                !descending -> MusicRepository.PlaylistSortType.TITLE_ASC
                else -> MusicRepository.PlaylistSortType.TITLE_DESC
            }
            // Every selection is written to the repository immediately. There is no separate
            // confirm step.
            MusicRepository.sortPlaylist(playlistId, sortType)
        }
    }

    // The offset is in pixels, shifting the popup 16 px left and 120 px down from the top end.
    // Being focusable lets a back press or an outside tap reach onDismissRequest.
    Popup(
        alignment = Alignment.TopEnd,
        offset = IntOffset(-16, 120),
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // This shares transitionState with the early return above, which is what keeps the popup
        // alive until the exit animation ends.
        AnimatedVisibility(
            visibleState = transitionState,
            enter = fadeIn(animationSpec = tween(220), initialAlpha = 0.0f) + scaleIn(animationSpec = tween(220), initialScale = 0.9f),
            exit = fadeOut(animationSpec = tween(180), targetAlpha = 0.0f) + scaleOut(animationSpec = tween(180), targetScale = 0.9f)
        ) {
            // The fixed 230 dp width keeps the popup the same size whether or not the direction
            // pill is shown.
            Surface(
                modifier = Modifier
                    .width(230.dp)
                    .clip(RoundedCornerShape(16.dp)),
                color = SpotifyDarkGray,
                tonalElevation = 8.dp,
                shadowElevation = 12.dp
            ) {
                // spacedBy puts 6 dp between the header and each criteria row, inside the 10 dp
                // padding around the whole column.
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Header Section with the A-Z / Z-A toggle right next to the title
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Sort Playlist",
                            color = SpotifySubtextGray,
                            style = MaterialTheme.typography.labelLarge
                        )
                        
                        // Quick A-Z / Z-A sort order toggler pill
                        if (activeSortCriteria != "MANUAL") {
                            // Shown only for title and artist sorting, since the manual order has
                            // no direction.
                            Surface(
                                modifier = Modifier.clickable {
                                    // The flag is flipped before applySort runs, so the repository
                                    // receives the new direction. Unlike the criteria rows, this
                                    // toggle does not dismiss the popup.
                                    isDescending = !isDescending
                                    // The pill exists only when the criteria is not MANUAL, so
                                    // this call always writes a title or artist sort type, never
                                    // MANUAL.
                                    applySort(activeSortCriteria, isDescending)
                                },
                                shape = RoundedCornerShape(12.dp),
                                color = SpotifyGreen,
                                tonalElevation = 0.dp,
                                shadowElevation = 0.dp
                            ) {
                                // The label shows the direction now in effect, so one tap on "A →
                                // Z" turns it into "Z → A".
                                Text(
                                    text = if (isDescending) "Z → A" else "A → Z",
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                    color = SpotifyBlack,
                                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }

                    // Title Sort Criteria row
                    SortCriteriaRow(
                        label = "Title",
                        icon = Icons.Filled.SortByAlpha,
                        isSelected = activeSortCriteria == "TITLE",
                        onClick = {
                            activeSortCriteria = "TITLE"
                            applySort("TITLE", isDescending)
                            onDismiss() // Automatically close popup after selection
                        }
                    )

                    // Artist Sort Criteria row
                    SortCriteriaRow(
                        label = "Artist",
                        icon = Icons.Filled.Person,
                        isSelected = activeSortCriteria == "ARTIST",
                        onClick = {
                            activeSortCriteria = "ARTIST"
                            applySort("ARTIST", isDescending)
                            onDismiss() // Automatically close popup after selection
                        }
                    )

                    // Custom manual sort row
                    SortCriteriaRow(
                        label = "Manual Order",
                        icon = Icons.Filled.SwapVert,
                        isSelected = activeSortCriteria == "MANUAL",
                        onClick = {
                            activeSortCriteria = "MANUAL"
                            applySort("MANUAL", false)
                            onDismiss() // Automatically close popup after selection
                        }
                    )
                }
            }
        }
    }
}

/**
 * One selectable criteria row with a tinted background, plus a check mark when the row is
 * selected.
 */
@Composable
private fun SortCriteriaRow(
    label: String,
    icon: ImageVector,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The clip comes before clickable, so the ripple stays inside the rounded corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
        color = if (isSelected) SpotifyGreen.copy(alpha = 0.2f) else Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        // SpaceBetween pushes the check mark to the far end while the icon and label stay grouped
        // at the start.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // No description is given because the label text beside the icon already names the
                // row.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = if (isSelected) SpotifyGreen else SpotifyWhite
                )
                Spacer(modifier = Modifier.width(8.dp))
                // The label and the icon take the same color, green when selected and white
                // otherwise.
                Text(
                    text = label,
                    color = if (isSelected) SpotifyGreen else SpotifyWhite,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // activeSortCriteria only ever holds "TITLE", "ARTIST" or "MANUAL", so exactly one of
            // the three rows shows this check at a time.
            if (isSelected) {
                // Unlike the row icon, this icon carries a description, because it is the only
                // element that tells a screen reader which row is selected.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(16.dp),
                    tint = SpotifyGreen
                )
            }
        }
    }
}
