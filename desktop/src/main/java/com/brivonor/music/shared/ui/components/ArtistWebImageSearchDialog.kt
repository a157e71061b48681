/*
 * Shows a dialog that searches the online catalog with a query prefilled from the artist name and
 * lists the returned cover art as a three-column grid of thumbnails. Typing only edits query. The
 * search button copies the trimmed text into submittedQuery, and that change restarts the
 * LaunchedEffect, which replaces the URL list and the status line. Clicking a thumbnail downloads
 * the image on the IO dispatcher and passes the saved local path to onImageSelected. The dialog
 * never closes itself.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.shared.data.manager.LocalMusicManager
import com.brivonor.music.shared.data.manager.OnlineMusicManager
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Searches the online catalog for pictures of [artistName] (the artwork of its tracks). The picked
 * picture is saved into the custom covers folder and its local path handed to [onImageSelected].
 */
@Composable
fun ArtistWebImageSearchDialog(
    artistName: String,
    onDismiss: () -> Unit,
    onImageSelected: (String) -> Unit
) {
    // query follows the text field keystroke by keystroke; searches use submittedQuery only.
    var query by remember { mutableStateOf(artistName) }
    // Submitting the same trimmed text again leaves the effect key unchanged, so no new search
    // starts.
    var submittedQuery by remember { mutableStateOf(artistName) }
    var imageUrls by remember { mutableStateOf<List<String>>(emptyList()) }
    var statusMessage by remember { mutableStateOf("Searching...") }
    val coroutineScope = rememberCoroutineScope()

    // The effect runs once when the dialog first appears, using artistName, and again whenever
    // submittedQuery changes. A new key cancels any search still in progress.
    LaunchedEffect(submittedQuery) {
        statusMessage = "Searching..."
        // Results are reduced to their cover URLs. Blank URLs are dropped and repeated URLs are
        // kept once, so two tracks sharing an album image give one thumbnail.
        imageUrls = OnlineMusicManager.searchITunes(submittedQuery)
            .map { it.coverArtUrl }
            .filter { it.isNotBlank() }
            .distinct()
        // An empty string hides the status line below, so a successful search shows only the grid.
        statusMessage = if (imageUrls.isEmpty()) "No pictures found" else ""
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = spotifyDarkGray,
        title = { Text("Search Image", color = spotifyWhite) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        IconButton(onClick = { submittedQuery = query.trim() }) {
                            Icon(Icons.Default.Search, contentDescription = "Search images", tint = spotifyGreen)
                        }
                    }
                )
                if (statusMessage.isNotBlank()) {
                    Text(statusMessage, color = spotifySubtextGray)
                }
                // The grid has a fixed 260dp height and scrolls internally when there are more
                // thumbnails than fit.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().height(260.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(imageUrls) { url ->
                        AsyncImage(
                            model = url,
                            contentDescription = "Search result",
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(80.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable {
                                    // The launch uses the dialog's remembered scope, so the
                                    // download is cancelled if the dialog leaves the composition
                                    // before it finishes.
                                    coroutineScope.launch {
                                        val savedPath = withContext(Dispatchers.IO) {
                                            LocalMusicManager.downloadAndSaveWebImage(url)
                                        }
                                        // A blank path from the save counts as failure: nothing is
                                        // reported and the dialog stays open for another pick.
                                        if (savedPath.isNotBlank()) onImageSelected(savedPath)
                                    }
                                }
                        )
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = spotifyWhite) }
        }
    )
}
