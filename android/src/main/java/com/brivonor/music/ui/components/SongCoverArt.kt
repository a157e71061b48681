/*
 * Shows a song's cover image, or a gradient box with a music-note icon when there is no usable
 * image source. The cover string becomes an image model: remote and Android resource URIs pass
 * through unchanged, blank or sentinel values give no model, and any other string goes to
 * PersistentStorageManager to be resolved as a local file.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.data.manager.PersistentStorageManager
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifyWhite

@Composable
fun SongCoverArt(
    coverArtUrl: String,
    title: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp
) {
    val context = LocalContext.current
    // Keyed on coverArtUrl and context, so the local-file lookup reruns only when one of them
    // changes, not on every recomposition.
    val resolvedModel = remember(coverArtUrl, context) {
        // The sentinel comparisons are case-sensitive, so "Local_Folder" falls through to the
        // local-file branch.
        if (coverArtUrl.isBlank() || coverArtUrl == "local_folder" || coverArtUrl == "ACRONYM_NONE") {
            null
        } else if (
            coverArtUrl.startsWith("http://", ignoreCase = true) ||
            coverArtUrl.startsWith("https://", ignoreCase = true) ||
            coverArtUrl.startsWith("android.resource://", ignoreCase = true)
        ) {
            coverArtUrl
        } else {
            PersistentStorageManager.resolveLocalFile(context, coverArtUrl)
        }
    }
    // A null from the local lookup also leads to the placeholder.
    if (resolvedModel != null) {
        AsyncImage(
            model = resolvedModel,
            contentDescription = title,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        // The caller's modifier sizes the placeholder exactly as it would the image, while
        // iconSize affects only the icon.
        Box(
            modifier = modifier.background(
                Brush.linearGradient(listOf(SpotifyGreen, Color(0xFF282828)))
            ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.MusicNote,
                contentDescription = title,
                modifier = Modifier.size(iconSize),
                tint = SpotifyWhite
            )
        }
    }
}
