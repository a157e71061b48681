/*
 * Shows a dialog where the user chooses which artists a song is credited to, and can also create a
 * new artist inline. The starting selection comes from splitting the song's artist string. The
 * user edits it through list rows and checkboxes that share one remembered set of names. The list
 * shows MusicRepository.artistsFlow, narrowed by a search query. On Save, an optional new artist
 * is created first and its name is added to the selection, then the song's artists are replaced in
 * MusicRepository and the dialog closes.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brivonor.music.shared.data.manager.LocalMusicManager
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.rememberLauncherForActivityResult
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

@Composable
fun EditArtistsDialog(
    song: Song,
    onDismiss: () -> Unit
) {
    // collectAsState recomposes the dialog each time the repository publishes a new artist list,
    // and that list feeds filteredArtists below.
    val artists by MusicRepository.artistsFlow.collectAsState()
    // Splits on both commas and ampersands, trims each part, drops blanks and removes duplicates.
    // For example, "A, B & C" gives {"A","B","C"} and "A,,A" gives {"A"}. It is keyed on
    // song.artist, so it is recomputed only when that string changes.
    val currentAffiliatedArtists = remember(song.artist) {
        song.artist.split(",", "&").map { it.trim() }.filter { it.isNotBlank() }.toSet()
    }
    
    // The initial value is read once, because this remember has no key. Every edit assigns a new
    // set rather than mutating this one, so Compose sees each change and recomposes.
    val selectedArtistNames = remember { mutableStateOf(currentAffiliatedArtists) }
    val searchQuery = remember { mutableStateOf("") }
    
    // When true, the bottom area shows a name field instead of the create button; nothing in this
    // dialog sets it back to false.
    val isCreatingNew = remember { mutableStateOf(false) }
    val newArtistName = remember { mutableStateOf("") }
    // Holds either the value returned by saveCustomCoverImage or a URL picked in the web search.
    // It is passed to createCustomArtist and stays an empty string if no image was chosen.
    val newArtistImageUrl = remember { mutableStateOf("") }
    val isWebSearchVisible = remember { mutableStateOf(false) }

    // When a uri comes back, the image is stored through LocalMusicManager and the returned value
    // becomes the new artist's image; a null uri leaves the current value unchanged.
    rememberLauncherForActivityResult(null) { uri ->
        uri?.let {
            newArtistImageUrl.value = LocalMusicManager.saveCustomCoverImage(null, it)
        }
    }

    // Drawn on top of the edit dialog while the flag is set; both dismissing and picking an image
    // clear the flag. When no name has been typed, "Artist" is passed as the search name.
    if (isWebSearchVisible.value) {
        ArtistWebImageSearchDialog(
            artistName = if (newArtistName.value.isNotBlank()) newArtistName.value.trim() else "Artist",
            onDismiss = { isWebSearchVisible.value = false },
            onImageSelected = { url ->
                newArtistImageUrl.value = url
                isWebSearchVisible.value = false
            }
        )
    }

    // Keyed on both the list and the query, so it recomputes when either changes. The match is a
    // case-insensitive substring: "ad" matches "Adele" and "Brad". A query of only spaces counts
    // as blank and shows the full list.
    val filteredArtists = remember(artists, searchQuery.value) {
        if (searchQuery.value.isBlank()) {
            artists
        } else {
            artists.filter { it.name.contains(searchQuery.value, ignoreCase = true) }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = spotifyDarkGray,
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen),
                onClick = {
                    val finalNames = if (isCreatingNew.value && newArtistName.value.isNotBlank()) {
                        // The blank check above runs on the untrimmed text, so a name of only
                        // spaces takes the else branch; a real name is trimmed before it is
                        // stored.
                        val newName = newArtistName.value.trim()
                        // The new artist is created already linked to this song's id, before the
                        // song's artist list is replaced.
                        MusicRepository.createCustomArtist(
                            newName,
                            newArtistImageUrl.value,
                            setOf(song.id)
                        )
                        // A Set is used, so a new name equal to one already selected appears only
                        // once: {"A"} + "B" gives {"A","B"}, but {"A"} + "A" stays {"A"}.
                        selectedArtistNames.value + newName
                    } else {
                        // This branch also runs when create mode is open but the name is blank, so
                        // only the existing selection is saved; the set is then turned into a list
                        // for updateSongArtists.
                        selectedArtistNames.value
                    }

                    // Update song artists inside repository
                    com.brivonor.music.shared.data.repository.MusicRepository.updateSongArtists(song.id, finalNames.toList())
                    onDismiss()
                }
            ) {
                androidx.compose.material3.Text(
                    text = "Save",
                    color = Color.Black,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(onClick = onDismiss) {
                androidx.compose.material3.Text(
                    text = "Cancel",
                    color = spotifyWhite
                )
            }
        },
        title = {
            androidx.compose.material3.Text(
                text = "Edit Artists",
                color = spotifyWhite
            )
        },
        text = {
            Column {
                // The song title is kept to a single line and cut with an ellipsis, so long titles
                // do not push the list down.
                Text(
                    text = song.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = spotifySubtextGray,
                    maxLines = 1,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(16.dp))

                // Search field for filtering artists
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    placeholder = { androidx.compose.material3.Text("Filter artists") },
                    leadingIcon = {
                        Icon(Icons.Default.Search, contentDescription = null, tint = spotifySubtextGray)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    trailingIcon = {
                        if (searchQuery.value.isNotBlank()) {
                            // Clearing the query makes filteredArtists return the whole list
                            // again; the button is only drawn while the query is not blank.
                            IconButton(onClick = { searchQuery.value = "" }) {
                                Icon(Icons.Default.Close, contentDescription = null, tint = spotifySubtextGray)
                            }
                        }
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = spotifyWhite,
                        unfocusedTextColor = spotifyWhite,
                        focusedBorderColor = spotifyGreen,
                        unfocusedBorderColor = spotifySubtextGray
                    )
                )

                Spacer(Modifier.height(12.dp))

                // The fixed 200dp height makes the list scroll inside the dialog instead of
                // growing it.
                LazyColumn(
                    modifier = Modifier.height(200.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // A row is matched to the selection by artist.name alone, so two artists with
                    // the same name are checked and unchecked together.
                    items(filteredArtists) { artist ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // The set is copied, changed and assigned back. Names from the
                                    // song string that have no row still count toward the size.
                                    // For example, with {"X","Y"} where only Y is listed,
                                    // unchecking Y is allowed and leaves {"X"}, which is not
                                    // visible here.
                                    val current = selectedArtistNames.value.toMutableSet()
                                    if (current.contains(artist.name)) {
                                        // Only allow unselect if more than 1 remains
                                        if (current.size > 1) {
                                            current.remove(artist.name)
                                            selectedArtistNames.value = current
                                        }
                                    } else {
                                        current.add(artist.name)
                                        selectedArtistNames.value = current
                                    }
                                }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // The artist's picture, or its initials when it has none.
                            SingleArtistAvatar(
                                artistName = artist.name,
                                imageUrl = artist.imageUrl,
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(18.dp))
                            )
                            // weight(1f) gives the name all remaining width, which pushes the
                            // checkbox to the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                androidx.compose.material3.Text(
                                    text = artist.name,
                                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                                    color = spotifyWhite
                                )
                            }
                            // Repeats the row's click logic, so tapping the box and tapping the
                            // row give the same result under the same guard.
                            Checkbox(
                                checked = selectedArtistNames.value.contains(artist.name),
                                onCheckedChange = { isChecked ->
                                    val current = selectedArtistNames.value.toMutableSet()
                                    if (isChecked) {
                                        current.add(artist.name)
                                        selectedArtistNames.value = current
                                    } else {
                                        // When the guard blocks a removal, the state is not
                                        // changed, so on the next read checked is still true and
                                        // the last selected box stays ticked.
                                        if (current.size > 1) {
                                            current.remove(artist.name)
                                            selectedArtistNames.value = current
                                        }
                                    }
                                },
                                colors = CheckboxDefaults.colors(
                                    checkedColor = spotifyGreen,
                                    uncheckedColor = spotifySubtextGray
                                )
                            )
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Inline creation option
                if (isCreatingNew.value) {
                    // Only the name is entered here; the image comes from the launcher or the web
                    // search, and Save uses this text only if it is not blank.
                    OutlinedTextField(
                        value = newArtistName.value,
                        onValueChange = { newArtistName.value = it },
                        placeholder = { androidx.compose.material3.Text("Enter artist name") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = spotifyWhite,
                            unfocusedTextColor = spotifyWhite,
                            focusedBorderColor = spotifyGreen,
                            unfocusedBorderColor = spotifySubtextGray
                        )
                    )
                } else {
                    // Modifier.align(Alignment.Start) comes from the surrounding Column's scope
                    // and places the button at the left edge.
                    androidx.compose.material3.TextButton(
                        onClick = { isCreatingNew.value = true },
                        modifier = Modifier.align(Alignment.Start)
                    ) {
                        // The icon, spacer and label are laid out in a row inside the TextButton,
                        // in that order.
                        Icon(Icons.Default.Add, contentDescription = null, tint = spotifyGreen, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        androidx.compose.material3.Text("Create new artist", color = spotifyGreen, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
    )
}
