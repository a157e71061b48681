/*
 * Picks what to show as a playlist's cover: a fixed icon tile for the local-folder and liked-songs
 * playlists, a loaded image, or a tile with initials from the title. The image source is worked
 * out once per URL and playlist id inside remember. It turns the stored coverArtUrl into an
 * http(s) string, a File found through PersistentStorageManager, or null. Android storage paths
 * are rejected on desktop before any file lookup. If AsyncImage reports an error, the isError
 * state flips and the next recomposition falls through to the initials tile.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.brivonor.music.shared.data.manager.PersistentStorageManager
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.ui.isDesktopPlatform
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifyWhite
import java.io.File

@Composable
fun PlaylistCoverArt(
    playlist: Playlist,
    modifier: Modifier = Modifier,
    iconSize: Dp = 32.dp,
    textSize: TextUnit = 28.sp
) {
    val coverArtUrl = playlist.coverArtUrl
    // Keyed on coverArtUrl so a new URL clears an earlier load failure; AsyncImage's onError sets
    // it, which turns off the image branch below.
    var isError by remember(coverArtUrl) { mutableStateOf(false) }
    
    // Skip Android file paths on desktop
    val isAndroidPathOnDesktop = isDesktopPlatform() && (
        coverArtUrl.startsWith("/storage/", ignoreCase = true) ||
        coverArtUrl.startsWith("content://", ignoreCase = true) ||
        coverArtUrl.startsWith("file:///storage/", ignoreCase = true) ||
        coverArtUrl.startsWith("/data/user/", ignoreCase = true) ||
        coverArtUrl.startsWith("file:///data/user/", ignoreCase = true) ||
        coverArtUrl.startsWith("/data/data/", ignoreCase = true) ||
        coverArtUrl.startsWith("file:///data/data/", ignoreCase = true)
    )

    // Yields a String URL, a File, or null; the Android-path check is not a key, but it is derived
    // from coverArtUrl, which is.
    val model = remember(coverArtUrl, playlist.id) {
        // Blank values and the two sentinels count as no path, which sends the lookup to the
        // branch that uses the playlist id alone.
        val isValidLocalPath = coverArtUrl.isNotBlank() && 
                               coverArtUrl != "local_folder" &&
                               coverArtUrl != "ACRONYM_NONE"
        
        if (isValidLocalPath && !isAndroidPathOnDesktop) {
            if (coverArtUrl.startsWith("http://", ignoreCase = true) || 
                coverArtUrl.startsWith("https://", ignoreCase = true)) {
                // Remote URLs go to AsyncImage as plain strings, with no existence check.
                coverArtUrl
            } else {
                // Resolve through the storage manager, then fall back to the raw path
                val resolved = PersistentStorageManager.resolveLocalFile(coverArtUrl, playlistId = playlist.id)
                // A resolved file is used only if it exists on disk; otherwise the raw value is
                // tried as a literal path.
                if (resolved != null && resolved.exists()) {
                    resolved
                } else {
                    val cleanPath = PersistentStorageManager.literalFilePath(coverArtUrl)
                    val directFile = File(cleanPath)
                    if (directFile.exists()) directFile else null
                }
            }
        } else {
            // Get persistent folder cover
            val persistentCover = PersistentStorageManager.resolveLocalFile("", playlistId = playlist.id)
            // Resolving with an empty path looks up a cover stored for the playlist id alone;
            // without an existing file the model is null and the initials tile shows.
            if (persistentCover != null && persistentCover.exists()) {
                persistentCover
            } else {
                null
            }
        }
    }

    when {
        // Branch order matters: these ids and the folder sentinel win over any resolved image, so
        // their covers never load from coverArtUrl.
        playlist.id == "pl_local" || coverArtUrl == "local_folder" -> {
            Box(
                modifier = modifier
                    .background(Brush.linearGradient(listOf(Color(0xFF1DB954), Color(0xFF191414)))),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = "Local Folder",
                    modifier = Modifier.size(iconSize),
                    tint = spotifyWhite
                )
            }
        }
        playlist.id == "liked_songs" -> {
            Box(
                modifier = modifier
                    .background(Brush.linearGradient(listOf(Color(0xFF450AF5), Color(0xFFC4EFD9)))),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.Favorite,
                    contentDescription = "Liked Songs",
                    modifier = Modifier.size(iconSize),
                    tint = spotifyWhite
                )
            }
        }
        // A null model or an earlier load error both skip to the initials tile.
        model != null && !isError -> {
            AsyncImage(
                model = model,
                contentDescription = playlist.title,
                modifier = modifier,
                onError = { isError = true },
                contentScale = ContentScale.Crop
            )
        }
        else -> {
            // Acronym fallback built from the playlist title
            val words = playlist.title.trim().split("\\s+".toRegex())
            // Takes the first letter of up to three words, so "  chill evening vibes  " gives CEV;
            // a blank title splits to one empty word, yields no letters and becomes P.
            val acronym = words.mapNotNull { it.firstOrNull()?.uppercaseChar() }
                .take(3)
                .joinToString("")
                .ifEmpty { "P" }

            Box(
                modifier = modifier
                    .background(Brush.linearGradient(listOf(spotifyGreen, Color(0xFF282828)))),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = acronym,
                    color = spotifyWhite,
                    fontSize = textSize,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
