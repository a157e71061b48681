/*
 * Shows three clickable rows that let the user import audio files, start a playlist or start an
 * artist profile, and passes each choice through state objects the caller owns. Every row's click
 * handler first writes false to isPlusChoiceDialogVisible, then either launches the audio picker
 * or writes true to the matching create flag, so the caller decides what to show on its next
 * recomposition. The composable only writes these flags and never reads them. Each row repeats one
 * layout: a 24dp green icon, a 12dp gap, then a bold title over a gray subtitle.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.ui.ManagedActivityResultLauncher
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

// Column of the three clickable options (import songs, create playlist,
// artist creation) with their icons, titles and dividers.
@Composable
fun LibraryOptions(
audioPickerLauncher: ManagedActivityResultLauncher<String, *>,
isPlusChoiceDialogVisible: MutableState<Boolean>,
isCreatePlaylistDialogVisible: MutableState<Boolean>,
isCreateArtistDialogVisible: MutableState<Boolean>
) {
    // The 6dp padding insets all rows and dividers. In each row the modifier order matters: clip
    // comes before clickable so the press ripple is cut to the 8dp rounded corners, and padding
    // comes after clickable so the 12dp inset counts as part of the touch area.
    Column(modifier = Modifier.padding(6.dp)) {
        // Option 1: Import Song(s) from Device
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    // The choice flag is cleared before the picker is launched, so it ends up
                    // false whether or not a file is picked.
                    isPlusChoiceDialogVisible.value = false
                    audioPickerLauncher.launch("audio/*")
                }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.AudioFile,
                contentDescription = "Import Songs",
                modifier = Modifier.size(24.dp),
                tint = spotifyGreen
            )
            // With 12dp row padding, the 24dp icon and this 12dp gap, the text starts 12 + 24 + 12
            // = 48dp in from the row's edge, or 54dp from the column's edge once the outer 6dp is
            // added.
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                // The title copies titleMedium and overrides only its weight, so its other values,
                // such as size, stay as the theme sets them.
                Text(
                    text = "Import Song(s) from Device",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Copy audio files locally to internal storage",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The 12dp horizontal inset matches the rows' content padding, so the divider lines up
        // with the icons and text.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            color = spotifyBlack
        )

        // Option 2: Create New Playlist
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    isPlusChoiceDialogVisible.value = false
                    // Both writes happen in one click handler, so the next recomposition sees the
                    // choice flag off and the playlist flag on together.
                    isCreatePlaylistDialogVisible.value = true
                }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
                contentDescription = "Create Playlist",
                modifier = Modifier.size(24.dp),
                tint = spotifyGreen
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = "Create New Playlist",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Build a custom mix for your songs",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
            color = spotifyBlack
        )

        // Option 3: Artist Creation
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .clickable {
                    isPlusChoiceDialogVisible.value = false
                    // This is the same hand-off as the playlist row, but it raises the artist flag
                    // instead.
                    isCreateArtistDialogVisible.value = true
                }
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Filled.PersonAdd,
                contentDescription = "Artist Creation",
                modifier = Modifier.size(24.dp),
                tint = spotifyGreen
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                Text(
                    text = "Artist Creation",
                    color = spotifyWhite,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
                Text(
                    text = "Create artist profile & link affiliated song(s)",
                    color = spotifySubtextGray,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
