/*
 * Draws one clickable library row: a caller-supplied image slot, a single-line title over a
 * caller-supplied subtitle slot, and, for custom playlists only, an edit button. Taps on the row
 * go to onClick, while the edit button routes to onEdit instead.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * One Library row: [image], [title] above [subtitle], opened by [onClick]. A custom playlist also
 * gets an edit button ([onEdit]).
 */
@Composable
fun PlaylistItem(
    image: @Composable () -> Unit,
    playlist: Playlist? = null,
    title: String = playlist?.title ?: "",
    subtitle: @Composable () -> Unit,
    onClick: () -> Unit,
    isCustomPlaylist: Boolean = false,
    onDelete: () -> Unit = {},
    onEdit: () -> Unit = {}
) {
    // clickable comes before padding, so the 6 dp vertical padding is inside the tap area and the
    // row's full height opens the item.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        image()
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column whatever width is left after the image, the 12 dp spacer
        // and the optional edit button. A long title is ellipsized instead of pushing the button
        // off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = spotifyWhite,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            subtitle()
        }
        if (isCustomPlaylist) {
            HoverIconButton(onClick = onEdit) {
                // The description includes the title, so screen readers can tell the edit buttons
                // of different rows apart.
                Icon(Icons.Default.Edit, contentDescription = "Edit $title", tint = spotifySubtextGray)
            }
        }
    }
}
