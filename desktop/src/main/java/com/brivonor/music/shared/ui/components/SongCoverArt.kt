package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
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
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.brivonor.music.shared.data.manager.PersistentStorageManager
import com.brivonor.music.shared.ui.isDesktopPlatform
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifyWhite
import java.io.File

/**
 * Cover art component.
 *
 * Cover art fallback path:
 *   1. If coverArtUrl is an HTTP URL (remote art) → load from network
 *   2. Otherwise resolve a local file from disk (via songId, or the raw file path)
 *   3. Fallback: Spotify-green gradient background with music note icon
 *
 * Uses Coil 3 AsyncImage for async loading.
 */
@Composable
fun SongCoverArt(
    coverArtUrl: String,
    title: String,
    modifier: Modifier = Modifier,
    iconSize: Dp = 24.dp,
    songId: String = ""
) {
    // Keyed on coverArtUrl, so a new URL retries loading after a failure. A change to songId alone
    // keeps the error state.
    var isError by remember(coverArtUrl) { mutableStateOf(false) }

    // isAndroidPathOnDesktop: Android-only storage paths should not be loaded on desktop
    val isAndroidPathOnDesktop = isDesktopPlatform() &&
        (coverArtUrl.startsWith("/storage/", ignoreCase = true) ||
            coverArtUrl.startsWith("content://", ignoreCase = true) ||
            coverArtUrl.startsWith("file:///storage/", ignoreCase = true) ||
            coverArtUrl.startsWith("/data/user/", ignoreCase = true) ||
            coverArtUrl.startsWith("file:///data/user/", ignoreCase = true) ||
            coverArtUrl.startsWith("/data/data/", ignoreCase = true) ||
            coverArtUrl.startsWith("file:///data/data/", ignoreCase = true))

    // Cover art resolution:
    //   1. coverArtUrl starts with "http://" or "https://" → use as-is
    //   2. Otherwise → resolve a local file via PersistentStorageManager using songId
    val model: Any? = remember(coverArtUrl, songId) {
        // Computed once per (coverArtUrl, songId). The file existence checks run during
        // composition and are not repeated on recomposition.
        when {
            // "local_folder" and "ACRONYM_NONE" count as no art, like a blank value. Android
            // storage paths on desktop are skipped too.
            coverArtUrl.isNotBlank() && coverArtUrl != "local_folder" && coverArtUrl != "ACRONYM_NONE" && !isAndroidPathOnDesktop -> {
                if (coverArtUrl.startsWith("http://", ignoreCase = true) ||
                    coverArtUrl.startsWith("https://", ignoreCase = true)
                ) {
                    // Remote URLs go to Coil unchecked. A failed fetch surfaces through onError.
                    coverArtUrl
                } else {
                    // Local file path or other - resolve via PersistentStorageManager
                    val resolvedPath = PersistentStorageManager.resolveLocalFile(coverArtUrl, songId = songId)
                    // A resolved File that is missing on disk falls through to the raw-path
                    // attempt.
                    if (resolvedPath != null && resolvedPath.exists()) {
                        resolvedPath
                    } else {
                        // Compatibility fallback — try interpreting as raw file path
                        val cleanPath = PersistentStorageManager.literalFilePath(coverArtUrl)
                        val f = File(cleanPath)
                        // A null model here shows the gradient placeholder.
                        if (f.exists()) f else null
                    }
                }
            }
            else -> {
                // No usable coverArtUrl or Android path on desktop — resolve from songId only
                val resolvedPath = PersistentStorageManager.resolveLocalFile("", songId = songId)
                if (resolvedPath != null && resolvedPath.exists()) {
                    resolvedPath
                } else {
                    null
                }
            }
        }
    }

    // After an error the placeholder stays until coverArtUrl changes, even if the model is
    // non-null.
    if (model != null && !isError) {
        AsyncImage(
            model = model,
            contentDescription = title,
            modifier = modifier,
            contentScale = ContentScale.Crop,
            onError = { isError = true }
        )
    } else {
        // -------------------------------------------------------
        // FALLBACK: Gradient background + music note icon
        // -------------------------------------------------------
        Box(
            modifier = modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            SpotifyGreen,
                            Color(0xFF282828)
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Uses the title as its description, so the placeholder reads the same as a loaded
            // image.
            Icon(
                imageVector = Icons.Filled.MusicNote,
                contentDescription = title,
                modifier = Modifier.size(iconSize),
                tint = SpotifyWhite
            )
        }
    }
}
