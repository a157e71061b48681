/*
 * Lets the user pair a track's metadata with an audio stream link and hands the result back
 * through callbacks. YouTubeStreamPairingBrowser builds fallback metadata and turns the chosen
 * link into a Song. YouTubeStreamPairingBottomSheet places YouTubePairingOverlay in a full-screen
 * dialog. The overlay holds the query, the resolved link, the loading flag and the status text as
 * local Compose state, and resolves the query through AudioExtractorRepository in a coroutine.
 * Pressing Play Stream calls onExtractRequested with the link and then onDismiss, in that order.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.downloader.AudioExtractorRepository
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite
import kotlinx.coroutines.launch

/**
 * Spotify-styled dialog that pairs track metadata with an extracted YouTube audio stream.
 */
@Composable
fun YouTubeStreamPairingBrowser(
    onDismiss: () -> Unit,
    onStreamExtracted: (Song) -> Unit,
    modifier: Modifier = Modifier
) {
    // Fallback metadata passed as the pending track, so the header and the initial query show
    // "Unknown Track" and "Unknown Artist" text.
    val defaultTrack = TrackMetadata(
        title = "Unknown Track",
        artist = "Unknown Artist",
        album = "Single",
        artworkUrl = ""
    )

    // The extract callback ignores everything but the link and the track, and builds the Song
    // here; the overlay then closes the dialog on its own.
    YouTubeStreamPairingBottomSheet(
        pendingTrack = defaultTrack,
        onDismiss = onDismiss,
        onExtractRequested = { url, track ->
            // Wrap the paired stream in a Song and hand it back to the caller
            onStreamExtracted(
                Song(
                    id = "online_stream_${System.currentTimeMillis()}",
                    title = track.title,
                    artist = track.artist,
                    album = track.album,
                    coverArtUrl = track.highResArtworkUrl,
                    mediaUrl = url,
                    durationMs = 180_000,
                    genre = "Paired Stream"
                )
            )
        },
        modifier = modifier
    )
}

/**
 * Shows the pairing overlay inside a full-size dialog.
 */
@Composable
fun YouTubeStreamPairingBottomSheet(
    pendingTrack: TrackMetadata,
    onDismiss: () -> Unit,
    onExtractRequested: (String, TrackMetadata) -> Unit,
    modifier: Modifier = Modifier
) {
    // The dialog's dismiss request, which comes from outside the content rather than from its
    // buttons, goes to the same onDismiss as the close button, so every way of closing runs one
    // callback.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        // Surface fills the dialog and paints it black so no default dialog background shows
        // around the overlay.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = spotifyBlack
        ) {
            YouTubeStreamPairingOverlay(
                pendingTrack = pendingTrack,
                onDismiss = onDismiss,
                onExtractRequested = onExtractRequested,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * Represents a sleek search and download interface to associate a pending metadata item
 * with a resolved YouTube video stream url link.
 */
@Composable
fun YouTubeStreamPairingOverlay(
    pendingTrack: TrackMetadata,
    onDismiss: () -> Unit,
    onExtractRequested: (String, TrackMetadata) -> Unit,
    modifier: Modifier = Modifier
) {
    // Seeds the query as "artist - title", for example "Unknown Artist - Unknown Track". trim only
    // strips outer whitespace, so a blank artist and title leave "-". remember has no key, so a
    // new pendingTrack does not reset this text while the overlay stays in composition.
    var searchInput by remember { mutableStateOf("${pendingTrack.artist} - ${pendingTrack.title}".trim()) }
    // Holds the audio link from the last successful resolution. It switches the status colour and
    // takes precedence over the raw input when playing.
    var resolvedUrl by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf("Enter YouTube URL or query to resolve stream link") }
    // Scope tied to this composition, so a resolution still running is cancelled when the overlay
    // leaves the screen.
    val coroutineScope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(spotifyBlack)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            // Heading topbar
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = spotifyCardGray
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Artwork and its spacer are added only when the track has a non-blank artwork
                    // URL, so the text column starts flush left otherwise.
                    if (pendingTrack.artworkUrl.isNotBlank()) {
                        AsyncImage(
                            model = pendingTrack.highResArtworkUrl,
                            contentDescription = pendingTrack.title,
                            modifier = Modifier
                                .size(44.dp)
                                .clip(RoundedCornerShape(6.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                    }

                    // weight(1f) gives the text column all width left after the artwork and the
                    // close button, and long text ellipsizes instead of pushing the button off.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = pendingTrack.title.ifBlank { "YouTube Stream Pairing" },
                            color = spotifyWhite,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                        )
                        // With a blank artist and album this shows just "•" because trim removes
                        // only the surrounding spaces.
                        Text(
                            text = "${pendingTrack.artist} • ${pendingTrack.album}".trim(),
                            color = spotifyGreen,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    // Closes through onDismiss alone, so no link is handed back on this path.
                    IconButton(
                        onClick = onDismiss
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = spotifyWhite)
                    }
                }
            }

            // Puts 16dp between the header card and the query field.
            Spacer(modifier = Modifier.height(16.dp))

            // query input source zone
            OutlinedTextField(
                value = searchInput,
                onValueChange = { searchInput = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("YouTube link or search") },
                trailingIcon = {
                    IconButton(
                        onClick = {
                            if (searchInput.isNotBlank()) {
                                // The progress bar appears before the coroutine starts, so it
                                // shows for the whole call to the repository.
                                isLoading = true
                                statusMessage = "Resolving stream link with NewPipe Extractor..."
                                coroutineScope.launch {
                                    // Suspends until the repository returns a Result. The button
                                    // is not disabled, so each click starts another resolution.
                                    val result = AudioExtractorRepository.resolveYouTubeStream(searchInput)
                                    // Loading is cleared before the outcome is handled, so the bar
                                    // hides on both success and failure.
                                    isLoading = false
                                    
                                    result.onSuccess { extracted ->
                                        resolvedUrl = extracted.audioUrl
                                        // A success stores the audio link and shows the extracted
                                        // title, which turns the status text green.
                                        statusMessage = "Stream resolved! Title: ${extracted.title}"
                                    }
                                    
                                    // A failure only changes the message. resolvedUrl keeps what
                                    // it held before, so a link from an earlier success stays in
                                    // use and the text stays green.
                                    result.onFailure { err ->
                                        statusMessage = "Resolution failed: ${err.localizedMessage}"
                                    }
                                }
                            }
                        }
                    ) {
                        Icon(Icons.Default.Search, contentDescription = "Resolve stream", tint = spotifyGreen)
                    }
                },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = spotifyWhite,
                    unfocusedTextColor = spotifyWhite,
                    focusedBorderColor = spotifyGreen,
                    unfocusedBorderColor = spotifySubtextGray
                )
            )

            // The progress bar and its spacer are composed only while loading, so the layout below
            // shifts down by their height during a resolution.
            if (isLoading) {
                Spacer(modifier = Modifier.height(12.dp))
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = spotifyGreen,
                    trackColor = spotifyDarkGray
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The colour depends on whether a link has been resolved, not on the message. A
            // failure after an earlier success is still shown in green.
            Text(
                text = statusMessage,
                color = if (resolvedUrl.isNotBlank()) spotifyGreen else spotifySubtextGray,
                style = MaterialTheme.typography.bodyMedium
            )

            // This weighted spacer takes the column's remaining height and pushes the action
            // button to the bottom.
            Spacer(modifier = Modifier.weight(1f))

            // Action button that hands the resolved URL (or the raw input) back to the caller
            if (resolvedUrl.isNotBlank() || searchInput.contains("youtube.com") || searchInput.contains("")) {
                // The click prefers the resolved link and falls back to the raw text in the field,
                // for example a pasted video URL. It calls onExtractRequested before onDismiss, so
                // the caller gets the link before the dialog goes away.
                ExtendedFloatingActionButton(
                    text = { Text("Play Stream") },
                    icon = { Icon(Icons.Default.PlayArrow, contentDescription = null) },
                    onClick = {
                        val targetUrl = if (resolvedUrl.isNotBlank()) resolvedUrl else searchInput
                        onExtractRequested(targetUrl, pendingTrack)
                        onDismiss()
                    },
                    modifier = Modifier.align(Alignment.End),
                    shape = RoundedCornerShape(28.dp),
                    containerColor = spotifyGreen,
                    contentColor = spotifyBlack
                )
            }
        }
    }
}
