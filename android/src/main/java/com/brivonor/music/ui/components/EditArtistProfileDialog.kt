/*
 * Edits an artist's display name and profile image inside a dialog, holding every change in
 * remembered local state until Save is pressed. The image can come from a web search sub-dialog,
 * the system content picker, or be cleared to a marker value. Save passes the trimmed name and
 * image first to onSave and then to MusicRepository.updateArtistDetails, keyed by the original
 * artistName. Boolean flags show the delete confirmation and web search dialogs, which are
 * composed ahead of the main AlertDialog. Cancel or an outside tap discards all edits.
 */
package com.brivonor.music.ui.components

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Search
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.SpotifyCardGray
import com.brivonor.music.ui.theme.SpotifyDarkGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifySubtextGray
import com.brivonor.music.ui.theme.SpotifyWhite

/**
 * onSave and onDelete default to no-ops, so a caller that omits them gets only the repository
 * calls and Toasts made inside this function.
 */
@Composable
fun EditArtistProfileDialog(
    artistName: String,
    currentImageUrl: String,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit = { _, _ -> },
    onDelete: () -> Unit = {}
) {
    // remember has no keys, so both values are seeded once from the parameters; a later change to
    // artistName or currentImageUrl while the dialog stays composed does not reset them.
    var newName by remember { mutableStateOf(artistName) }
    var imageUrl by remember { mutableStateOf(currentImageUrl) }
    var isDeleteDialogVisible by remember { mutableStateOf(false) }
    var isWebSearchVisible by remember { mutableStateOf(false) }
    // Captured here for the picker callback and the Toasts, which run outside composition.
    val context = LocalContext.current

    // GetContent yields null when the user backs out, which leaves imageUrl unchanged; otherwise
    // the string returned by saveCustomCoverImage for the picked uri replaces imageUrl.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            if (uri != null) imageUrl = LocalMusicManager.saveCustomCoverImage(context, uri)
        }
    )

    // On confirm, the steps run in this order: repository delete, Toast, hide this dialog, close
    // the edit dialog, then onDelete. The original artistName is used throughout, not the edited
    // name.
    if (isDeleteDialogVisible) {
        DeleteArtistDialog(
            artistName = artistName,
            onDismiss = { isDeleteDialogVisible = false },
            onConfirmDelete = {
                MusicRepository.deleteArtist(artistName)
                Toast.makeText(context, "Deleted artist '$artistName'", Toast.LENGTH_SHORT).show()
                isDeleteDialogVisible = false
                onDismiss()
                onDelete()
            }
        )
    }

    if (isWebSearchVisible) {
        // The search falls back to the original name when the field is blank, e.g. newName "  Foo
        // " searches "Foo", while "   " searches artistName.
        val searchArtistName = if (newName.isNotBlank()) newName.trim() else artistName
        ArtistWebImageSearchDialog(
            artistName = searchArtistName,
            onDismiss = { isWebSearchVisible = false },
            onImageSelected = { url ->
                imageUrl = url
                isWebSearchVisible = false
            }
        )
    }

    // onDismissRequest goes straight to onDismiss, so closing the dialog this way drops unsaved
    // edits without calling onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Edit Artist", color = SpotifyWhite, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The 130dp box is larger than the 110dp image, which leaves room for the corner
                // badges placed with align.
                Box(
                    modifier = Modifier.size(130.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank value and the "ACRONYM_NONE" marker both render an empty grey
                    // circle, and tapping it opens web search.
                    if (imageUrl.isBlank() || imageUrl == "ACRONYM_NONE") {
                        Surface(
                            modifier = Modifier
                                .size(110.dp)
                                .clip(CircleShape)
                                .clickable { isWebSearchVisible = true },
                            color = SpotifyCardGray,
                        ) {
                        }
                    } else {
                        // imageUrl may hold a web URL from the search dialog or the string
                        // returned by saveCustomCoverImage, and both are passed unchanged as the
                        // model.
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = "Artist Profile",
                            modifier = Modifier
                                .size(110.dp)
                                .clip(CircleShape)
                                .clickable { isWebSearchVisible = true },
                            contentScale = ContentScale.Crop
                        )
                        
                        // The clear badge appears only while an image is shown. It sets the marker
                        // rather than an empty string, so a later Save passes "ACRONYM_NONE" to
                        // onSave and updateArtistDetails.
                        Surface(
                            onClick = { imageUrl = "ACRONYM_NONE" },
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(32.dp),
                            shape = CircleShape,
                            color = Color(0xFFC084FC)
                        ) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(
                                    imageVector = Icons.Rounded.Delete,
                                    contentDescription = "Clear Image",
                                    modifier = Modifier.size(16.dp),
                                    tint = SpotifyWhite
                                )
                            }
                        }
                    }

                    // The search badge sits outside the if/else, so it appears whether or not an
                    // image is set.
                    Surface(
                        onClick = { isWebSearchVisible = true },
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(30.dp),
                        shape = CircleShape,
                        color = SpotifyGreen
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(
                                imageVector = Icons.Rounded.Search,
                                contentDescription = "Web Search",
                                modifier = Modifier.size(16.dp),
                                tint = SpotifyDarkGray
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Text Field for artist name
                OutlinedTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Artist Name") },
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

                Spacer(modifier = Modifier.height(12.dp))

                // Web Search Button
                OutlinedButton(
                    onClick = { isWebSearchVisible = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = SpotifyCardGray,
                        contentColor = SpotifyGreen
                    ),
                    border = BorderStroke(1.dp, SpotifyGreen)
                ) {
                    Text("Search Web Images", fontWeight = FontWeight.Bold)
                }

                Spacer(modifier = Modifier.height(8.dp))

                OutlinedButton(
                    onClick = { imagePickerLauncher.launch("image/*") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        containerColor = SpotifyCardGray,
                        contentColor = SpotifyWhite
                    ),
                    border = BorderStroke(1.dp, SpotifySubtextGray)
                ) {
                    Text("Select Custom Image", fontWeight = FontWeight.Bold, color = SpotifyWhite)
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Only raises the confirmation dialog, and nothing is deleted until the user
                // confirms there.
                OutlinedButton(
                    onClick = { isDeleteDialogVisible = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = Color(0xFFC084FC)
                    )
                ) {
                    Text("Delete Artist Record", fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    if (newName.isNotBlank()) {
                        // A blank name makes Save do nothing and leaves the dialog open. onSave
                        // runs before the repository update, and both receive the same trimmed
                        // name and current imageUrl.
                        onSave(newName.trim(), imageUrl)
                        // The lookup key is the original artistName, so a rename from "A" to "B"
                        // updates the record stored under "A".
                        MusicRepository.updateArtistDetails(artistName, newName.trim(), imageUrl)
                        // The message uses the untrimmed newName, so surrounding spaces typed in
                        // the field appear in the Toast.
                        Toast.makeText(context, "Updated artist details for '$newName'", Toast.LENGTH_SHORT).show()
                        // Dismissal happens only after both save paths have run.
                        onDismiss()
                    }
                },
                colors = ButtonDefaults.buttonColors(containerColor = SpotifyGreen)
            ) {
                Text("Save", color = SpotifyDarkGray, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = SpotifyWhite, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = SpotifyDarkGray
    )
}
