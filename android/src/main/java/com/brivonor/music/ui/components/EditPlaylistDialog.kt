/*
 * Shows a dialog for editing a playlist's title, description and cover, and opens further dialogs
 * for easy editing, reordering and deletion. Edits are held in remembered state seeded from the
 * playlist and are handed to the caller's onSave on Save; the dialog does not write them itself.
 * The cover comes from the system picker through LocalMusicManager.saveCustomCoverImage. Three
 * flags toggle the secondary dialogs, which are composed before the AlertDialog. Of the three,
 * only the delete path writes to MusicRepository directly, and it also closes this dialog.
 */
package com.brivonor.music.ui.components

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddAPhoto
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material.icons.rounded.SwapVert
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
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

@Composable
fun EditPlaylistDialog(
    playlist: Playlist,
    onDismiss: () -> Unit,
    onSave: (title: String, description: String, coverArtUrl: String) -> Unit
) {
    // Form state
    var title by remember { mutableStateOf(playlist.title) }
    // These remember calls have no key, so title, description and cover take the playlist's values
    // only when the dialog enters composition. Later changes to the playlist parameter do not
    // reset them.
    var description by remember { mutableStateOf(playlist.description) }
    var coverArtUrl by remember { mutableStateOf(playlist.coverArtUrl) }
    // Each flag shows one secondary dialog and is cleared by that dialog's onDismiss or by its
    // confirm path.
    var isDeleteDialogVisible by remember { mutableStateOf(false) }
    var isEasyEditVisible by remember { mutableStateOf(false) }
    var isEditOrderVisible by remember { mutableStateOf(false) }

    // Captured here for saveCustomCoverImage, which runs later inside the picker callback.
    val context = LocalContext.current

    // A null uri means the picker was cancelled, and the current cover is kept. A blank result is
    // stored as is, which falls back to the generated cover.
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = { uri: Uri? ->
            if (uri != null) coverArtUrl = LocalMusicManager.saveCustomCoverImage(context, uri)
        }
    )

    // Both secondary editors receive the original playlist object, not the edited title or cover,
    // and get only an onDismiss. This dialog stays composed behind them.
    if (isEasyEditVisible) {
        EasyEditPlaylistDialog(
            playlist = playlist,
            onDismiss = { isEasyEditVisible = false }
        )
    }

    if (isEditOrderVisible) {
        EditOrderDialog(
            playlist = playlist,
            onDismiss = { isEditOrderVisible = false }
        )
    }

    if (isDeleteDialogVisible) {
        // Confirming deletes the playlist by id through MusicRepository, hides the confirm dialog,
        // then calls onDismiss. onSave is not called on this path, so unsaved title, description
        // and cover edits are dropped.
        DeletePlaylistDialog(
            playlist = playlist,
            onDismiss = { isDeleteDialogVisible = false },
            onConfirmDelete = {
                MusicRepository.deletePlaylist(playlist.id)
                isDeleteDialogVisible = false
                onDismiss() // close edit dialog once deleted
            }
        )
    }

    // Save hands the fields to onSave exactly as typed, with no trimming or blank check, and then
    // dismisses. Cancel and outside taps dismiss without calling onSave.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    onSave(title, description, coverArtUrl)
                    onDismiss()
                },
                colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
            ) {
                Text("Save", color = spotifyBlack, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = spotifyWhite)
            }
        },
        title = {
            Text("Edit details", fontWeight = FontWeight.ExtraBold, fontSize = 22.sp)
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Cover Image section with clickable edit icon
                Box(
                    modifier = Modifier
                        .size(110.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { imagePickerLauncher.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    // Coil loads the cover only when it is non-blank and is neither of the two
                    // marker strings. Those strings and a blank value fall back to
                    // PlaylistCoverArt, which is given the playlist itself rather than the edited
                    // coverArtUrl. For example, a freshly picked image shows here at once, while a
                    // cover still set to "local_folder" is drawn by PlaylistCoverArt.
                    if (coverArtUrl.isNotBlank() && coverArtUrl != "local_folder" && coverArtUrl != "ACRONYM_NONE") {
                        AsyncImage(
                            model = coverArtUrl,
                            contentDescription = "Cover Art",
                            modifier = Modifier
                                .size(110.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        PlaylistCoverArt(
                            playlist = playlist,
                            modifier = Modifier
                                .size(110.dp)
                                .clip(RoundedCornerShape(8.dp))
                        )
                    }

                    // Camera floating action badge
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(4.dp)
                            .size(28.dp),
                        shape = androidx.compose.foundation.shape.CircleShape,
                        color = spotifyGreen
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.AddAPhoto,
                            contentDescription = "Edit Cover",
                            tint = spotifyBlack,
                            modifier = Modifier.padding(5.dp).fillMaxSize()
                        )
                    }
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Title Text Field
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("Title", color = spotifySubtextGray) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = spotifyWhite,
                        unfocusedTextColor = spotifyWhite,
                        focusedBorderColor = spotifyGreen,
                        unfocusedBorderColor = spotifySubtextGray
                    )
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Description Text Field
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("Description", color = spotifySubtextGray) },
                    modifier = Modifier.fillMaxWidth(),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = spotifyWhite,
                        unfocusedTextColor = spotifyWhite,
                        focusedBorderColor = spotifyGreen,
                        unfocusedBorderColor = spotifySubtextGray
                    )
                )

                Spacer(modifier = Modifier.height(16.dp))

                // Additional Actions Row (Easy Edit / Edit Order)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) on both buttons splits the row width evenly on either side of the
                    // 8 dp spacer.
                    OutlinedButton(
                        onClick = { isEasyEditVisible = true },
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.Rounded.FlashOn, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Easy Edit", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    OutlinedButton(
                        onClick = { isEditOrderVisible = true },
                        modifier = Modifier.weight(1f)
                    ) {
                        Icon(Icons.Rounded.SwapVert, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text("Edit Order", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Independent Red Delete Playlist Button
                Button(
                    onClick = { isDeleteDialogVisible = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935))
                ) {
                    // Pressing this only raises DeletePlaylistDialog; nothing is removed until
                    // that dialog's confirm runs.
                    Text("Delete playlist", fontWeight = FontWeight.Bold)
                }
            }
        },
        containerColor = spotifyDarkGray
    )
}
