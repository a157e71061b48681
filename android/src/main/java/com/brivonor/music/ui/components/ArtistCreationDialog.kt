/*
 * Builds a dialog that collects a name, an optional picture and a set of songs, then creates a new
 * artist through MusicRepository. ArtistCreationDialog keeps every form input in remembered
 * Compose state. The picture comes either from the system content picker, saved through
 * LocalMusicManager.saveCustomCoverImage, or from ArtistWebImageSearchDialog, and both paths write
 * the same artistImageUrl. The song list reads MusicRepository.songs and is narrowed by a text
 * filter. Only the Create button calls createCustomArtist, which creates the artist, then sets its
 * image, then links the songs; onArtistCreated and onDismiss are called only after that.
 */
package com.brivonor.music.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * Nothing is written to the repository until the confirm button runs, so dismissing at any point
 * discards the name, picture and song choices. Callers get the trimmed name through
 * onArtistCreated before onDismiss.
 */
@Composable
fun ArtistCreationDialog(onDismiss: () -> Unit, onArtistCreated: (String) -> Unit) {
    // Collected as state so the song list recomposes when the repository's song list changes while
    // the dialog is open.
    val allSongs by MusicRepository.songs.collectAsState()
    var artistName by remember { mutableStateOf("") }
    var artistImageUrl by remember { mutableStateOf("") }
    // Holds song ids, not Song objects, so a selection survives filtering: a song hidden by the
    // current query stays selected and is still linked on Create.
    var selectedSongIds by remember { mutableStateOf(setOf<String>()) }
    var songSearchQuery by remember { mutableStateOf("") }
    // While true, the web image search dialog is composed on top of this one. It is set back to
    // false by that dialog's dismiss callback or its image callback.
    var isWebSearchVisible by remember { mutableStateOf(false) }

    // Dynamic filtration
    val filteredSongs =
            remember(allSongs, songSearchQuery) {
                // isBlank treats a query of only spaces as empty, so the full list shows.
                // Otherwise a song matches when the query appears, ignoring case, in its title,
                // artist or album; for example "love" keeps a song titled "Lovely" and also a song
                // on an album named "Endless Love". The remember keys recompute the list only when
                // the songs or the query change.
                if (songSearchQuery.isBlank()) allSongs
                else
                        allSongs.filter {
                            it.title.contains(songSearchQuery, ignoreCase = true) ||
                                    it.artist.contains(songSearchQuery, ignoreCase = true) ||
                                    it.album.contains(songSearchQuery, ignoreCase = true)
                        }
            }

    // Saves the picked image as a custom cover and uses the result as the artist image
    val context = LocalContext.current
    // GetContent returns null when the user backs out of the picker, and the current image is then
    // kept. This one launcher serves both the avatar tap and the Upload Picture button.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            uri?.let { artistImageUrl = LocalMusicManager.saveCustomCoverImage(context, it) }
        }
    )

    if (isWebSearchVisible) {
        // The search term is the trimmed name, or "Artist" while the name is still blank; for
        // example "  Nova " searches for "Nova". A selected image replaces any earlier upload and
        // closes the search dialog.
        ArtistWebImageSearchDialog(
            artistName = artistName.trim().ifBlank { "Artist" },
            onDismiss = { isWebSearchVisible = false },
            onImageSelected = { savedUri ->
                artistImageUrl = savedUri
                isWebSearchVisible = false
            }
        )
    }

    AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                Button(
                        onClick = {
                            val name = artistName.trim()
                            if (name.isNotBlank()) {
                                // The button's enabled flag checks the untrimmed text, so this
                                // trimmed check is what keeps a name of only spaces from creating
                                // an artist.
                                createCustomArtist(name, artistImageUrl, selectedSongIds)
                                // The repository writes finish before the caller learns the new
                                // name. onDismiss follows, so the dialog closes only after a
                                // successful create.
                                onArtistCreated(name)
                                onDismiss()
                            }
                        },
                        enabled = artistName.isNotBlank(),
                        colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
                ) { Text("Create Artist", color = Color.Black, fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text("Cancel", color = spotifySubtextGray, fontWeight = FontWeight.SemiBold)
                }
            },
            title = {
                Text(
                        "Create New Artist",
                        color = spotifyWhite,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.headlineSmall
                )
            },
            text = {
                Column(
                        horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Circular image preview
                    Box(
                            modifier =
                                    Modifier.size(110.dp)
                                            .clip(CircleShape)
                                            .background(spotifyCardGray)
                                            .clickable { imagePickerLauncher.launch("image/*") },
                            contentAlignment = Alignment.Center
                    ) {
                        // A blank URL shows the default person icon. Any other string, whether a
                        // saved local cover or a web result, goes to Coil's AsyncImage and is
                        // cropped to the 110 dp circle.
                        if (artistImageUrl.isNotBlank()) {
                            AsyncImage(
                                    model = artistImageUrl,
                                    contentDescription = "Artist Image",
                                    modifier = Modifier.size(110.dp).clip(CircleShape),
                                    contentScale = ContentScale.Crop
                            )
                        } else {
                            Icon(
                                    Icons.Filled.Person,
                                    contentDescription = "Default Avatar",
                                    tint = spotifySubtextGray,
                                    modifier = Modifier.size(54.dp)
                            )
                        }

                        // Edit indicator overlaid at bottom-right
                        Surface(
                                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp).size(28.dp),
                                shape = CircleShape,
                                color = spotifyGreen
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                        Icons.Filled.Edit,
                                        contentDescription = "Edit",
                                        tint = Color.Black,
                                        modifier = Modifier.size(16.dp)
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // Action Buttons for manual upload and web search
                    Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        OutlinedButton(
                                onClick = { imagePickerLauncher.launch("image/*") },
                                modifier = Modifier,
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = spotifyGreen),
                                border = BorderStroke(1.dp, spotifyGreen)
                        ) {
                            Text("Upload Picture", fontSize = 13.sp)
                        }

                        // Opens the web search over this dialog, and the name typed at that moment
                        // becomes the search term.
                        OutlinedButton(
                                onClick = { isWebSearchVisible = true },
                                modifier = Modifier,
                                colors = ButtonDefaults.outlinedButtonColors(contentColor = spotifyGreen),
                                border = BorderStroke(1.dp, spotifyGreen)
                        ) {
                            Text("Search Web", fontSize = 13.sp)
                        }
                    }

                    Spacer(Modifier.height(16.dp))

                    // Artist Name TextField
                    OutlinedTextField(
                            value = artistName,
                            onValueChange = { artistName = it },
                            label = { Text("Artist Name") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            colors =
                                    OutlinedTextFieldDefaults.colors(
                                            focusedTextColor = spotifyWhite,
                                            unfocusedTextColor = spotifyWhite,
                                            focusedBorderColor = spotifyGreen,
                                            unfocusedBorderColor = spotifySubtextGray
                                    )
                    )

                    Spacer(Modifier.height(16.dp))

                    // Song Selection
                    Text(
                            "Affiliate Songs (Optional)",
                            color = spotifyWhite,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.align(Alignment.Start)
                    )

                    Spacer(Modifier.height(8.dp))

                    OutlinedTextField(
                            value = songSearchQuery,
                            onValueChange = { songSearchQuery = it },
                            placeholder = { Text("Filter songs to associate", fontSize = 12.sp) },
                            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = "Search", tint = spotifySubtextGray) },
                            trailingIcon = {
                                if (songSearchQuery.isNotBlank()) {
                                    // Clearing the query restores the full song list but leaves
                                    // the selection unchanged.
                                    IconButton(onClick = { songSearchQuery = "" }) {
                                        Icon(Icons.Filled.Close, contentDescription = "Clear", tint = spotifySubtextGray)
                                    }
                                }
                            },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            colors =
                                    OutlinedTextFieldDefaults.colors(
                                            focusedTextColor = spotifyWhite,
                                            unfocusedTextColor = spotifyWhite,
                                            focusedBorderColor = spotifyGreen,
                                            unfocusedBorderColor = spotifySubtextGray
                                    )
                    )

                    Spacer(Modifier.height(8.dp))

                    // Song List with Checkboxes
                    LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 180.dp)) {
                        // Rows come from filteredSongs, and each row reads its selected state from
                        // selectedSongIds.
                        items(filteredSongs) { song ->
                            val isSelected = selectedSongIds.contains(song.id)
                            // Both the whole row and the checkbox are clickable, and both apply
                            // the same toggle.
                            Row(
                                    modifier =
                                            Modifier.fillMaxWidth()
                                                    .clickable {
                                                        // Assigning a new set is what triggers
                                                        // recomposition. For example, with {a, b} selected,
                                                        // tapping b gives {a} and tapping c gives {a, b, c}.
                                                        // isSelected was read when the row was composed, so
                                                        // the toggle flips whatever the row showed.
                                                        selectedSongIds =
                                                                if (isSelected) {
                                                                    selectedSongIds - song.id
                                                                } else {
                                                                    selectedSongIds + song.id
                                                                }
                                                    }
                                                    .padding(vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Ignores the checkbox's own new value and flips from isSelected,
                                // so it behaves the same as a row click.
                                Checkbox(
                                        checked = isSelected,
                                        onCheckedChange = {
                                            selectedSongIds =
                                                    if (isSelected) {
                                                        selectedSongIds - song.id
                                                    } else {
                                                        selectedSongIds + song.id
                                                    }
                                        },
                                        colors =
                                                CheckboxDefaults.colors(
                                                        checkedColor = spotifyGreen,
                                                        uncheckedColor = spotifySubtextGray,
                                                        checkmarkColor = Color.Black
                                                )
                                )

                                Spacer(Modifier.width(8.dp))

                                // weight(1f) gives the text column the width left after the
                                // checkbox, so long titles and artist names ellipsize on one line
                                // instead of widening the row.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                            song.title,
                                            color = if (isSelected) spotifyGreen else spotifyWhite,
                                            fontWeight = FontWeight.Bold,
                                            fontSize = 13.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                    )
                                    Text(
                                            song.artist,
                                            color = spotifySubtextGray,
                                            fontSize = 11.sp,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }
                    }
                }
            },
            containerColor = spotifyDarkGray
    )
}

/**
 * Creates the artist, sets its image when one was chosen, and adds the artist to each selected
 * song's artists (a name already there, exact case, is not added twice).
 */
private fun createCustomArtist(artistName: String, imageUrl: String, songIds: Set<String>) {
    // The artist is created first, and the image and song updates below come after it.
    MusicRepository.createArtist(artistName)
    // A blank URL would store the no-image marker for this artist, so it is not written.
    if (imageUrl.isNotBlank()) {
        // Passes artistName in both name positions, together with the chosen image string.
        MusicRepository.updateArtistDetails(artistName, artistName, imageUrl)
    }
    // The null-safe let skips any id whose song getSongById no longer finds.
    songIds.forEach { songId ->
        MusicRepository.getSongById(songId)?.let { song ->
            val existingArtists = song.artist.split(",", "&").map { it.trim() }.filter { it.isNotBlank() }
            // The artist field is split on both "," and "&", trimmed, and stripped of empty
            // pieces, so "A & B, C" becomes [A, B, C] and adding "Nova" writes [A, B, C, Nova]. A
            // song whose artist field is empty gets just [Nova].
            if (!existingArtists.contains(artistName)) {
                MusicRepository.updateSongArtists(songId, existingArtists + artistName)
            }
        }
    }
}
