/*
 * Draws a circular artist avatar by picking an image source from `imageUrl` and loading it through
 * Coil's `AsyncImage`, with the source being the web URL itself or a local `File` resolved by
 * `PersistentStorageManager`. When no source exists or loading fails, it draws up to two initials
 * on a green gradient circle instead. `ArtistCoverArt` is a thin entry point that forwards to
 * `SingleArtistAvatar`.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.brivonor.music.shared.data.manager.PersistentStorageManager
import com.brivonor.music.shared.ui.isDesktopPlatform
import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifyWhite

import java.io.File

@Composable
fun SingleArtistAvatar(
    artistName: String,
    imageUrl: String,
    modifier: Modifier = Modifier,
    textSize: TextUnit = 24.sp
) {
    // Keyed on `imageUrl`, so a new URL clears an earlier failure and gets one fresh load attempt,
    // while the same URL stays on the initials.
    var isError by remember(imageUrl) { mutableStateOf(false) }
    
    // Check if it's an Android mobile path but we're on Desktop (JVM)
    val isAndroidPathOnDesktop = isDesktopPlatform() && (
        imageUrl.startsWith("/storage/", ignoreCase = true) ||
        imageUrl.startsWith("content://", ignoreCase = true) ||
        imageUrl.startsWith("file:///storage/", ignoreCase = true) ||
        imageUrl.startsWith("/data/user/", ignoreCase = true) ||
        imageUrl.startsWith("file:///data/user/", ignoreCase = true) ||
        imageUrl.startsWith("/data/data/", ignoreCase = true) ||
        imageUrl.startsWith("file:///data/data/", ignoreCase = true)
    )
    
    // The result is an http(s) `String`, an existing `File` or null. It is cached per artist and
    // URL, so file existence is not rechecked on every recomposition.
    val localSource = remember(artistName, imageUrl) {
        val urlValue = imageUrl
        // A blank value, either sentinel string, or an Android-only path on desktop skips the
        // given URL and falls to the artist-only lookup in the else branch.
        if (urlValue.isNotBlank() && urlValue != "ACRONYM_NONE" && urlValue != "local_folder" && !isAndroidPathOnDesktop) {
            if (urlValue.startsWith("http://", ignoreCase = true) || urlValue.startsWith("https://", ignoreCase = true)) {
                urlValue
            } else {
                val resolvedFile = PersistentStorageManager.resolveLocalFile(
                    rawUri = urlValue,
                    artistName = artistName
                )
                // The file resolved for this artist wins when it exists. Otherwise the raw value
                // is turned into a plain path and used only if that file exists, so a missing file
                // gives null rather than a failed load.
                resolvedFile?.takeIf { it.exists() }
                    ?: run {
                        val cleanPath = PersistentStorageManager.literalFilePath(urlValue)
                        val f = File(cleanPath)
                        if (f.exists()) f else null
                    }
            }
        } else {
            // An empty `rawUri` asks for whatever file is stored under the artist name alone.
            val avatarFile = PersistentStorageManager.resolveLocalFile(
                rawUri = "",
                artistName = artistName
            )
            if (avatarFile != null && avatarFile.exists()) {
                avatarFile
            } else {
                null
            }
        }
    }

    // `onError` sets `isError`, which recomposes this call into the initials branch.
    if (localSource != null && !isError) {
        AsyncImage(
            model = localSource,
            contentDescription = artistName,
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop,
            onError = { isError = true }
        )
    } else {
        // Takes the first letter of each whitespace-separated word, for example " the rolling
        // stones " gives T, R, S and then "TR". A blank name splits into one empty word, which
        // yields no letter, so "A" is shown.
        val acronym = artistName.trim()
            .split("\\s+".toRegex())
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .take(2)
            .joinToString("")
            .ifEmpty { "A" }
            
        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            SpotifyGreen,
                            Color(0xFF1E261F)
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = acronym,
                color = SpotifyWhite,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = textSize,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

@Composable
fun ArtistCoverArt(
    artistName: String,
    imageUrl: String,
    modifier: Modifier = Modifier,
    textSize: TextUnit = 24.sp
) {
    // Passes every argument through unchanged.
    SingleArtistAvatar(artistName, imageUrl, modifier, textSize)
}
