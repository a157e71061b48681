/*
 * Shows a dialog for choosing which artists a song is credited to, and for creating a new artist,
 * with an optional image, along the way. The song's artist string is split into a starting set of
 * names kept in Compose state. A search query filters the repository's artist list, and tapping a
 * row adds or removes that name from the set. A create form, switched on by isCreatingNew,
 * replaces the list; it writes the new artist to MusicRepository at once and adds it to the set.
 * Confirm writes the whole set to the song through updateSongArtists, shows a toast and calls
 * onDismiss; Cancel and an outside tap only call onDismiss.
 */
package com.brivonor.music.ui.components

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.SpotifyBlack
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyDarkGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

/**
 * Edits the artist credit of song; onDismiss is called after a confirm, by Cancel, and when the
 * dialog asks to be dismissed.
 */
@Composable
fun EditArtistsDialog(
    song: Song,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Not wrapped in remember, so the repository is asked again on every recomposition; state
    // changes below, such as creating an artist, cause a recomposition and thus a fresh read.
    val allArtists = MusicRepository.getArtists()

    // Parse initially selected artists from the song's artist string
    val currentAffiliated = remember(song.artist) {
        // Splits on both separators, trims, and drops empty pieces, so "A, B & C" gives {"A", "B",
        // "C"} and "A,,B" gives {"A", "B"}; a name that itself holds a comma or ampersand ends up
        // as two names.
        song.artist.split(",", "&")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }

    // Seeded once from currentAffiliated; remember has no key here, so a later change of
    // song.artist while the dialog stays shown recomputes currentAffiliated but does not reset
    // this selection. Set + and - keep insertion order, which is the order passed on confirm.
    var selectedArtistNames by remember { mutableStateOf(currentAffiliated) }
    var searchQuery by remember { mutableStateOf("") }

    // Create New Artist Fields
    var isCreatingNew by remember { mutableStateOf(false) }
    // Holds the raw typed text; it is trimmed only when the artist is created.
    var newArtistName by remember { mutableStateOf("") }
    // Holds a saved file path from the device picker or the web search dialog; an empty string
    // means no image and shows the pick placeholder.
    var newArtistImageUrl by remember { mutableStateOf("") }
    // While true, the web image search dialog is composed on top of the edit dialog.
    var isWebSearchVisible by remember { mutableStateOf(false) }

    // Image picker launcher for new artist
    val artistImagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // A null uri, as when the picker is cancelled, leaves the current image unchanged;
            // otherwise the image is saved and its returned path replaces any earlier choice.
            val path = LocalMusicManager.saveCustomCoverImage(context, it)
            newArtistImageUrl = path
        }
    }

    // Web Search Dialog Overlay for new artist
    if (isWebSearchVisible) {
        // Searches by the trimmed typed name, or by the fallback "Artist" when no name has been
        // typed yet; picking an image stores its saved path and closes the search.
        ArtistWebImageSearchDialog(
            artistName = if (newArtistName.isNotBlank()) newArtistName.trim() else "Artist",
            onDismiss = { isWebSearchVisible = false },
            onImageSelected = { savedFilePath ->
                newArtistImageUrl = savedFilePath
                isWebSearchVisible = false
            }
        )
    }

    // A query of only spaces counts as blank and shows every artist.
    val filteredArtists = if (searchQuery.isBlank()) {
        allArtists
    } else {
        // Case-insensitive substring match, so "ad" matches both "Adele" and "Radiohead"; the
        // query is not trimmed, so a trailing space narrows the matches.
        allArtists.filter { it.name.contains(searchQuery, ignoreCase = true) }
    }

    AlertDialog(
        containerColor = SpotifyDarkGray,
        onDismissRequest = onDismiss,
        title = {
            Text("Edit Artists", color = SpotifyWhite)
        },
        text = {
            Column {
                // Names the song being edited, cut to one line with an ellipsis.
                Text(
                    text = song.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = SpotifySubtextGray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Search field
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search artists", color = SpotifySubtextGray) },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null,
                            tint = SpotifySubtextGray
                        )
                    },
                    singleLine = true,
                    trailingIcon = {
                        if (searchQuery.isNotEmpty()) {
                            // The clear button is shown only while there is text, and it resets
                            // the filter to the full list.
                            IconButton(onClick = { searchQuery = "" }) {
                                Icon(Icons.Default.Close, contentDescription = "Clear search")
                            }
                        }
                    },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = SpotifyWhite,
                        unfocusedTextColor = SpotifyWhite,
                        focusedContainerColor = SpotifyCardGray,
                        unfocusedContainerColor = SpotifyCardGray,
                        focusedBorderColor = SpotifyGreen,
                        unfocusedBorderColor = SpotifySubtextGray
                    )
                )

                Spacer(modifier = Modifier.height(12.dp))

                // The create form and the artist list never show together; leaving the form
                // happens only through a successful Create.
                if (isCreatingNew) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Image preview / upload choice
                        Box(
                            modifier = Modifier
                                .size(90.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // With an image chosen, tapping the preview opens the picker again and
                            // the small button on its corner removes the image.
                            if (newArtistImageUrl.isNotBlank()) {
                                AsyncImage(
                                    model = newArtistImageUrl,
                                    contentDescription = "New Artist Image",
                                    modifier = Modifier
                                        .size(80.dp)
                                        .clip(CircleShape)
                                        .clickable { artistImagePickerLauncher.launch("image/*") },
                                    contentScale = ContentScale.Crop
                                )

                                // Clearing the path swaps the preview back to the placeholder on
                                // the next recomposition; any file already saved is left as is.
                                Surface(
                                    onClick = { newArtistImageUrl = "" },
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(26.dp),
                                    shape = CircleShape,
                                    color = Color(0xFFC084FC)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Close,
                                        contentDescription = "Remove artist image",
                                        tint = SpotifyWhite,
                                        modifier = Modifier.padding(6.dp)
                                    )
                                }
                            } else {
                                // Placeholder shown while no image is chosen; tapping it opens the
                                // system picker filtered to image types.
                                Surface(
                                    modifier = Modifier
                                        .size(80.dp)
                                        .clip(CircleShape)
                                        .clickable { artistImagePickerLauncher.launch("image/*") },
                                    color = SpotifyCardGray
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Icon(
                                            imageVector = Icons.Default.Image,
                                            contentDescription = "Pick Image",
                                            tint = SpotifyGreen,
                                            modifier = Modifier.size(32.dp)
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // The name typed here is used both for the created artist and as the web
                        // image search term.
                        OutlinedTextField(
                            value = newArtistName,
                            onValueChange = { newArtistName = it },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("artist name", color = SpotifySubtextGray) },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = SpotifyWhite,
                                unfocusedTextColor = SpotifyWhite,
                                focusedContainerColor = SpotifyCardGray,
                                unfocusedContainerColor = SpotifyCardGray,
                                focusedBorderColor = SpotifyGreen,
                                unfocusedBorderColor = SpotifySubtextGray
                            )
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        // Web Image Search trigger button
                        OutlinedButton(
                            onClick = { isWebSearchVisible = true },
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.dp, SpotifyGreen),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = SpotifyCardGray,
                                contentColor = SpotifyGreen
                            )
                        ) {
                            Icon(
                                imageVector = Icons.Default.Search,
                                contentDescription = "Search Web Image",
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = "Search Image",
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.Bold
                            )
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // Does nothing while the name is blank or only spaces. The artist is
                        // written to the repository right away, not on Confirm, so it stays
                        // created even if the dialog is then cancelled.
                        Button(
                            onClick = {
                                if (newArtistName.isNotBlank()) {
                                    val nameToUse = newArtistName.trim()
                                    // The artist is created before the image call so that
                                    // updateArtistDetails has a name to look up.
                                    MusicRepository.createArtist(nameToUse)
                                    if (newArtistImageUrl.isNotBlank()) {
                                        // Passes the same name as old and new, so only the image
                                        // is changed; with no image chosen this call is skipped.
                                        MusicRepository.updateArtistDetails(nameToUse, nameToUse, newArtistImageUrl)
                                    }
                                    // The new artist starts selected, so it will be credited on
                                    // Confirm; the search query is not cleared, so the row may be
                                    // hidden by the filter while still selected.
                                    selectedArtistNames = selectedArtistNames + nameToUse
                                    // Clear fields and go back to list
                                    newArtistName = ""
                                    newArtistImageUrl = ""
                                    // Returning to the list after clearing the fields means the
                                    // next New Artist tap opens an empty form.
                                    isCreatingNew = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = SpotifyGreen)
                        ) {
                            Text("Create", fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    // Create New Artist Flow Button
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { isCreatingNew = true },
                        color = SpotifyCardGray
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(SpotifyDarkGray),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Add,
                                    contentDescription = "New Artist",
                                    tint = SpotifyWhite,
                                    modifier = Modifier.size(20.dp)
                                )
                            }

                            Spacer(modifier = Modifier.width(12.dp))

                            Text(
                                text = "New Artist",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = SpotifyWhite
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // Artist List Container
                    LazyColumn(
                        modifier = Modifier.height(180.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Only filtered artists are shown, but selection lives in
                        // selectedArtistNames, so names hidden by the search, or parsed from the
                        // song but missing from the repository, stay selected and are saved on
                        // Confirm.
                        items(filteredArtists) { artist ->
                            val isSelected = artist.name in selectedArtistNames
                            // Animates the check mark's scale between 0 and 1, so it grows in on
                            // select and shrinks out on deselect instead of popping.
                            val checkScale by animateFloatAsState(
                                targetValue = if (isSelected) 1f else 0f,
                                label = "checkScale"
                            )
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Toggle the artist's selection
                                        selectedArtistNames = if (isSelected) {
                                            // Removing and then adding back the same name moves it
                                            // to the end of the set, which changes its place in
                                            // the saved order.
                                            selectedArtistNames - artist.name
                                        } else {
                                            selectedArtistNames + artist.name
                                        }
                                    }
                                    .padding(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Takes the spare width so long names ellipsize and the check mark
                                // keeps its place.
                                Text(
                                    text = artist.name,
                                    color = SpotifyWhite,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier.weight(1f)
                                )
                                // Always composed and only scaled, so at scale 0 the row keeps its
                                // height and width whether or not it is selected.
                                Icon(
                                    imageVector = Icons.Default.Check,
                                    contentDescription = null,
                                    tint = SpotifyGreen,
                                    modifier = Modifier.scale(checkScale)
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Closes without touching the song; artists already made with Create remain in the
                // repository.
                TextButton(
                    onClick = onDismiss
                ) {
                    Text("Cancel", style = MaterialTheme.typography.labelLarge)
                }

                // Disabled while the set is empty, so a song can't be saved with no artist. The
                // set's insertion order is kept: for "A & B" with C then tapped, the list sent is
                // [A, B, C].
                Button(
                    onClick = {
                        // Apply affiliations
                        MusicRepository.updateSongArtists(song.id, selectedArtistNames.toList())
                        Toast.makeText(context, "Updated artists for '${song.title}'", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    },
                    enabled = selectedArtistNames.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SpotifyGreen,
                        disabledContainerColor = SpotifyGreen.copy(alpha = 0.3f)
                    )
                ) {
                    // Matches the label color to the enabled state, since the disabled container
                    // is a faded green.
                    Text(
                        "Confirm",
                        color = if (selectedArtistNames.isNotEmpty()) SpotifyBlack else SpotifySubtextGray
                    )
                }
            }
        }
    )
}
