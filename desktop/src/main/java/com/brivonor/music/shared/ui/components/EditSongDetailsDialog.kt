/*
 * Shows a modal dialog for editing one song's title and cover art. The title and cover value live
 * in local Compose state, seeded from the song, and every control writes into that state. A new
 * cover can come from three places: clicking the artwork, the Change Image button, or the web
 * image search dialog. Only Save Changes writes to MusicRepository, and then it calls onSave and
 * onDismiss. Cancel or an outside dismiss calls onDismiss without saving anything.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.brivonor.music.shared.data.manager.LocalMusicManager
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.rememberLauncherForActivityResult
import com.brivonor.music.shared.ui.theme.SpotifyDarkGray
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifySubtextGray
import com.brivonor.music.shared.ui.theme.SpotifyWhite

/**
 * The form state is held in remember with no keys, so it is seeded from the song only once; if a
 * different song is passed while the dialog stays shown, the fields keep their old values. onSave
 * is optional, and the repository update runs whether or not it is given.
 */
@Composable
fun EditSongDetailsDialog(
    song: com.brivonor.music.shared.data.model.Song,
    onDismiss: () -> Unit,
    onSave: ((String, String) -> Unit)? = null
) {
    // Initialize form fields with current song data
    var newTitle by remember { mutableStateOf(song.title) }
    // The picker, the web search and the preview all share this value, so whichever source sets it
    // last is what gets previewed and saved.
    var newCoverArtUrl by remember { mutableStateOf(song.coverArtUrl) }

    // Flag to show/hide the artist web image search view
    var isWebSearchVisible by remember { mutableStateOf(false) }

    // Picker Launcher: Launcher for picking images from device local storage.
    val imagePickerLauncher = rememberLauncherForActivityResult(null) { uri: Any? ->
        if (uri != null) {
            // A null result leaves the current cover unchanged; otherwise the string returned by
            // saveCustomCoverImage becomes the new cover value.
            newCoverArtUrl = LocalMusicManager.saveCustomCoverImage(null, uri)
        }
    }

    // Web image search for picking cover art
    if (isWebSearchVisible) {
        // The search uses the title as currently edited, trimmed, and falls back to the original
        // title when the field is blank. For example, "  Intro " searches "Intro", while "   "
        // searches song.title. The title is passed as artistName as it stands.
        ArtistWebImageSearchDialog(
            artistName = newTitle.takeIf { it.isNotBlank() }?.trim() ?: song.title,
            onDismiss = { isWebSearchVisible = false },
            onImageSelected = { savedUrl ->
                newCoverArtUrl = savedUrl
                isWebSearchVisible = false
            }
        )
    }

    // onDismissRequest goes straight to onDismiss, so tapping outside the dialog discards the
    // edits the same way Cancel does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit Song Details", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Interactive artwork preview
                Box(
                    modifier = Modifier
                        .size(110.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { imagePickerLauncher.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    // A blank value and the two literal marker strings are not passed to the image
                    // loader; they go to the SongCoverArt fallback instead, which gets the
                    // original song title rather than the edited one.
                    if (newCoverArtUrl.isNotBlank() && newCoverArtUrl != "local_folder" && newCoverArtUrl != "ACRONYM_NONE") {
                        // Coil loads the cover string and crops it to fill the 110dp rounded
                        // square.
                        AsyncImage(
                            model = newCoverArtUrl,
                            contentDescription = "Song Cover",
                            modifier = Modifier
                                .size(110.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // Styled thumbnail fallback
                        SongCoverArt(
                            coverArtUrl = newCoverArtUrl,
                            title = song.title,
                            modifier = Modifier
                                .size(110.dp)
                                .clip(RoundedCornerShape(8.dp))
                        )
                    }

                    // Overlay badge hinting click capability
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .size(28.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = SpotifyGreen
                    ) {
                        // The badge is declared after the image inside the Box, so it draws on top
                        // at the bottom-end corner. It has no click handler of its own; taps reach
                        // the Box's clickable.
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Edit Cover",
                            tint = Color.White,
                            modifier = Modifier.padding(4.dp)
                        )
                    }
                }

                // This spacer separates the clickable artwork from the two buttons below it.
                Spacer(modifier = Modifier.height(12.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = { imagePickerLauncher.launch("image/*") },
                        border = BorderStroke(1.dp, SpotifyGreen),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = SpotifyGreen)
                    ) {
                        Text("Change Image", style = MaterialTheme.typography.labelMedium)
                    }

                    // This button only sets the flag; the search dialog appears on the next
                    // recomposition through the isWebSearchVisible check above.
                    OutlinedButton(
                        onClick = { isWebSearchVisible = true },
                        border = BorderStroke(1.dp, SpotifyGreen),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = SpotifyGreen)
                    ) {
                        Text("Search Web", style = MaterialTheme.typography.labelMedium)
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The field keeps the raw text, with any spaces, while the user edits; trimming
                // happens only when the search runs or the song is saved.
                OutlinedTextField(
                    value = newTitle,
                    onValueChange = { newTitle = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Song Title") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = SpotifyWhite,
                        unfocusedTextColor = SpotifyWhite,
                        focusedBorderColor = SpotifyGreen,
                        unfocusedBorderColor = SpotifySubtextGray
                    )
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val finalTitle = newTitle.trim().takeIf { it.isNotBlank() } ?: song.title
                    
                    // Commit change directly to MusicRepository
                    com.brivonor.music.shared.data.repository.MusicRepository.updateSongDetails(
                        songId = song.id,
                        newTitle = finalTitle,
                        newCoverArtUrl = newCoverArtUrl
                    )
                    
                    onSave?.invoke(finalTitle, newCoverArtUrl)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = SpotifyGreen)
            ) {
                // The Save Changes handler trims the title and falls back to the original when the
                // result is blank, so "  " saves song.title and "New Song " saves "New Song". The
                // cover value is saved exactly as it stands, even if it is blank or a marker. The
                // repository write comes first, then onSave gets the same two values, and
                // onDismiss closes the dialog last.
                Text("Save Changes")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel only calls onDismiss, so no repository write or onSave call happens.
                Text("Cancel", color = SpotifySubtextGray)
            }
        },
        containerColor = SpotifyDarkGray
    )
}
