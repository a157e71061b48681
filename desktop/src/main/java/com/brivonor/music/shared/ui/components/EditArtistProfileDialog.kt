/*
 * Shows a dialog for editing an artist's name and image, or deleting the artist. The draft name
 * and image live in local Compose state and can be changed in three ways: the file picker, whose
 * result goes through LocalMusicManager; a nested web image search dialog; or the text field. DONE
 * sends the result to MusicRepository.updateArtistDetails, keyed by the original name, and then
 * calls onSave and onDismiss. Delete first opens a confirmation dialog, and its confirm action
 * deletes through the repository before calling onDismiss and then onDelete. The confirmation and
 * search dialogs are composed before the AlertDialog, and only when their flags are true.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.brivonor.music.shared.data.manager.LocalMusicManager
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.rememberLauncherForActivityResult
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

@Composable
fun EditArtistProfileDialog(
    artistName: String,
    currentImageUrl: String,
    onDismiss: () -> Unit,
    onSave: (newName: String, newImageUrl: String) -> Unit = { _, _ -> },
    onDelete: () -> Unit = {},
) {
    // These remember calls have no keys, so the drafts are seeded from artistName and
    // currentImageUrl only on first composition. If the caller later passes new arguments while
    // the dialog stays composed, the drafts are not reset.
    var newName by remember { mutableStateOf(artistName) }
    var imageUrl by remember { mutableStateOf(currentImageUrl) }
    var isDeleteDialogVisible by remember { mutableStateOf(false) }
    var isWebSearchVisible by remember { mutableStateOf(false) }

    // A null result leaves the current image unchanged. Otherwise the picked value goes to
    // LocalMusicManager.saveCustomCoverImage, and the returned string becomes the draft image.
    // That call runs at pick time, before DONE or CANCEL is pressed.
    val imagePickerLauncher = rememberLauncherForActivityResult(null) { uri: Any? ->
        if (uri != null) {
            imageUrl = LocalMusicManager.saveCustomCoverImage(null, uri)
        }
    }

    // Confirming deletes right away, using the original artistName rather than the edited name,
    // whether or not DONE is ever pressed. It then hides the confirmation, closes this dialog
    // through onDismiss, and finally calls onDelete.
    if (isDeleteDialogVisible) {
        DeleteArtistDialog(
            artistName = artistName,
            onDismiss = { isDeleteDialogVisible = false },
            onConfirmDelete = {
                MusicRepository.deleteArtist(artistName)
                isDeleteDialogVisible = false
                onDismiss()
                onDelete()
            }
        )
    }

    if (isWebSearchVisible) {
        // The search uses the edited name, trimmed, and falls back to the original name when the
        // field is blank. For example, "  Foo " searches "Foo", while "   " searches artistName.
        val searchName = if (newName.isNotBlank()) newName.trim() else artistName
        // A selected image replaces the draft and closes the search. Dismissing the search keeps
        // the previous draft image.
        ArtistWebImageSearchDialog(
            artistName = searchName,
            onDismiss = { isWebSearchVisible = false },
            onImageSelected = { savedUriString ->
                imageUrl = savedUriString
                isWebSearchVisible = false
            }
        )
    }

    // Dismissing from outside the dialog calls onDismiss directly, so the draft name and image are
    // dropped without calling the repository.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = spotifyDarkGray,
        title = {
            Text(text = "Edit Artist", color = spotifyWhite, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .size(110.dp)
                        .clip(CircleShape)
                        .clickable {
                            imagePickerLauncher.launch("image/*")
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // A blank value and the two literal values checked here show the placeholder
                    // icon. Any other string is passed as-is to AsyncImage as its model.
                    if (imageUrl.isBlank() || imageUrl == "ACRONYM_NONE" || imageUrl == "local_folder") {
                        Icon(
                            imageVector = Icons.Filled.Person,
                            contentDescription = "Default Avatar",
                            modifier = Modifier.size(54.dp),
                            tint = spotifySubtextGray
                        )
                    } else {
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = "Artist Image",
                            modifier = Modifier
                                .size(110.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }

                    // Overlay Edit Icon
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .size(28.dp),
                        shape = CircleShape,
                        color = spotifyGreen
                    ) {
                        // The Box draws later children on top of earlier ones, so this green badge
                        // sits over the avatar in its bottom-end corner.
                        Icon(
                            imageVector = Icons.Filled.Edit,
                            contentDescription = "Edit Icon",
                            modifier = Modifier.padding(4.dp),
                            tint = Color.Black
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // This button uses the same launcher as the avatar tap, so both routes update
                    // imageUrl through the same callback.
                    OutlinedButton(
                        onClick = { imagePickerLauncher.launch("image/*") },
                        border = BorderStroke(1.dp, spotifyGreen),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = spotifyGreen)
                    ) {
                        Text(text = "UPLOAD", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    }
                    // This only raises the flag. The search dialog reads newName at the moment it
                    // is composed.
                    OutlinedButton(
                        onClick = { isWebSearchVisible = true },
                        border = BorderStroke(1.dp, spotifyGreen),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = spotifyGreen)
                    ) {
                        Text(text = "WEB SEARCH", fontWeight = FontWeight.Bold, fontSize = 11.sp)
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The field holds the raw text, including spaces. Trimming happens only when
                // searching and on DONE.
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(text = "Artist Name") },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = spotifyWhite,
                        unfocusedTextColor = spotifyWhite,
                        focusedBorderColor = spotifyGreen,
                        unfocusedBorderColor = spotifySubtextGray
                    )
                )

                Spacer(modifier = Modifier.height(16.dp))

                // This only opens the confirmation dialog. Nothing is deleted until the user
                // confirms there.
                Button(
                    onClick = { isDeleteDialogVisible = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
                ) {
                    Text(
                        text = "Delete",
                        color = spotifyWhite,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val resolvedName = newName.trim().ifBlank { artistName }
                    MusicRepository.updateArtistDetails(artistName, resolvedName, imageUrl)
                    onSave(resolvedName, imageUrl)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
            ) {
                // On DONE, the name is trimmed and a blank result falls back to the original, so "
                // New " saves as "New" and "  " keeps artistName. updateArtistDetails gets the
                // original name first, so the repository can find the existing entry. onSave then
                // receives the resolved values, and onDismiss closes the dialog.
                Text(text = "DONE", color = Color.Black, fontWeight = FontWeight.Black)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // CANCEL discards the draft name and makes no repository call. An image already
                // chosen with the picker has, however, already been passed to
                // saveCustomCoverImage.
                Text(text = "CANCEL", color = spotifyWhite, fontWeight = FontWeight.Bold)
            }
        }
    )
}
