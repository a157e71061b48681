/*
 * Renders circular artist artwork for a track's artist field. ArtistCoverArt splits the field on
 * commas and ampersands. It looks up each name case-insensitively in the repository's collected
 * artist list, and picks an image URL with isUsableImageUrl, falling back to the passed URL or an
 * empty string. SingleArtistAvatar turns that string into an image model: remote and resource URLs
 * go to the image loader unchanged, other strings are resolved as local files, and if nothing
 * resolves it draws a gradient disc with initials. When the field names several artists, avatars
 * for the first two are drawn overlapping.
 */
package com.brivonor.music.ui.components

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.brivonor.music.data.manager.PersistentStorageManager
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.SpotifyDarkGray
import com.brivonor.music.ui.theme.SpotifyGreen
import com.brivonor.music.ui.theme.SpotifyWhite

/**
 * Checks whether a URL is a remote or resource URL, or a local path that resolves to a file.
 */
private fun isUsableImageUrl(context: Context, rawUrl: String?): Boolean {
    // The values "ACRONYM_NONE" and "local_folder" are rejected like a blank value, so they never
    // reach the scheme or file checks.
    if (rawUrl.isNullOrBlank() || rawUrl == "ACRONYM_NONE" || rawUrl == "local_folder") return false
    // Scheme prefixes match ignoring case; only when none matches is the string tried as a local
    // file, and it counts as usable if that lookup returns non-null.
    return rawUrl.startsWith("http://", ignoreCase = true) ||
        rawUrl.startsWith("https://", ignoreCase = true) ||
        rawUrl.startsWith("android.resource://", ignoreCase = true) ||
        PersistentStorageManager.resolveLocalFile(context, rawUrl) != null
}

/**
 * A circular component that displays a single artist's profile picture or a
 * green/dark gradient placeholder containing their monogram.
 */
@Composable
fun SingleArtistAvatar(
    artistName: String,
    imageUrl: String,
    modifier: Modifier = Modifier,
    textSize: TextUnit = 24.sp
) {
    val context = LocalContext.current

    // Remote and resource URLs are used as-is; anything else is resolved as a local file
    val resolvedModel = remember(imageUrl, context) {
        // Repeats the rejection and scheme rules of isUsableImageUrl, but yields the model itself:
        // the URL string, the resolved local file, or null. The two must stay in step, or a URL
        // judged usable upstream could still fall to the monogram here.
        if (imageUrl.isBlank() || imageUrl == "ACRONYM_NONE" || imageUrl == "local_folder") null
        else if (imageUrl.startsWith("http://", ignoreCase = true) ||
                 imageUrl.startsWith("https://", ignoreCase = true) ||
                 imageUrl.startsWith("android.resource://", ignoreCase = true)) imageUrl
        else PersistentStorageManager.resolveLocalFile(context, imageUrl)
    }

    // With no model, the initials are the first character of up to two whitespace-separated words,
    // uppercased: "daft punk" gives "DP", "cher" gives "C". A blank name splits to one empty word,
    // gives no characters, and falls back to "A".
    if (resolvedModel != null) {
        AsyncImage(
            model = resolvedModel,
            contentDescription = artistName,
            modifier = modifier.clip(CircleShape),
            contentScale = ContentScale.Crop
        )
    } else {
        // Initials-based monogram fallback for artists
        val initials = artistName.trim()
            .split("\\s+".toRegex())
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .take(2)
            .joinToString("")
            .ifEmpty { "A" }

        // Diagonal gradient from the theme green to a fixed dark green, drawn behind the initials.
        val placeholderGradient = Brush.linearGradient(
            colors = listOf(
                SpotifyGreen,
                Color(0xFF1E261F)
            )
        )

        Box(
            modifier = modifier
                .clip(CircleShape)
                .background(placeholderGradient),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = initials,
                color = SpotifyWhite,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = textSize,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * Artwork for a track's artist field. Shows a single artist's avatar, or, when the field
 * names several artists, two overlapping avatars for the first two.
 */
@Composable
fun ArtistCoverArt(
    artistName: String,
    imageUrl: String,
    modifier: Modifier = Modifier,
    textSize: TextUnit = 28.sp
) {
    val context = LocalContext.current
    // Collecting the repository flow as state recomposes this component when the artist list
    // changes. Because allArtists is a key of the remember blocks below, the chosen URLs are
    // recomputed too.
    val allArtists by MusicRepository.artistsFlow.collectAsState()

    // Heuristic split: Does this artist field contain multiple collaborative artists?
    val artistNames = remember(artistName) {
        // Both separators split the field: "A & B, C" gives ["A", "B", "C"], and empty pieces from
        // trailing separators are dropped.
        artistName.split(",", "&")
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    // A blank field yields zero names and also takes this single-avatar path, passing the raw name
    // through.
    if (artistNames.size <= 1) {
        // Prefer the matching library artist's image, then the given URL
        val resolvedImageUrl = remember(artistName, imageUrl, allArtists, context) {
            // Matches the whole field against library names ignoring case; the match's imageUrl
            // may be null or a rejected value, which the checks below handle.
            val matchingArtistUrl = allArtists.firstOrNull { it.name.equals(artistName, ignoreCase = true) }?.imageUrl
            when {
                // The !! cannot fail, since isUsableImageUrl returns false for null. An empty
                // result makes SingleArtistAvatar draw the monogram.
                isUsableImageUrl(context, matchingArtistUrl) -> matchingArtistUrl!!
                isUsableImageUrl(context, imageUrl) -> imageUrl
                else -> ""
            }
        }

        SingleArtistAvatar(
            artistName = artistName,
            imageUrl = resolvedImageUrl,
            modifier = modifier,
            textSize = textSize
        )
    } else {
        // Collaboration: two stacked avatars
        val name1 = artistNames[0]
        val name2 = artistNames[1]

        // Only the first collaborator may fall back to the passed imageUrl.
        val imageUrl1 = remember(name1, imageUrl, allArtists, context) {
            val matchingUrl = allArtists.firstOrNull { it.name.equals(name1, ignoreCase = true) }?.imageUrl
            when {
                isUsableImageUrl(context, matchingUrl) -> matchingUrl!!
                isUsableImageUrl(context, imageUrl) -> imageUrl
                else -> ""
            }
        }
        // The second collaborator uses only a library match, so imageUrl is not among its keys.
        val imageUrl2 = remember(name2, allArtists, context) {
            val matchingUrl = allArtists.firstOrNull { it.name.equals(name2, ignoreCase = true) }?.imageUrl
            if (isUsableImageUrl(context, matchingUrl)) matchingUrl!! else ""
        }

        // Sub-avatar text is 60% of the given size: the default 28.sp becomes 16.8.sp.
        val subTextSize = (textSize.value * 0.6f).sp

        // Each avatar fills 72% of the box at opposite corners, so they overlap by 0.72 + 0.72 − 1
        // = 44% of each dimension.
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center
        ) {
            // Render first avatar behind (top-start)
            SingleArtistAvatar(
                artistName = name1,
                imageUrl = imageUrl1,
                modifier = Modifier
                    .fillMaxSize(0.72f)
                    .align(Alignment.TopStart),
                textSize = subTextSize
            )

            // Render second avatar in front (bottom-end)
            // Wrapped with a dark border so it stands out from the avatar behind it
            Surface(
                modifier = Modifier
                    .fillMaxSize(0.72f)
                    .align(Alignment.BottomEnd),
                shape = CircleShape,
                color = Color.Transparent,
                border = BorderStroke(2.dp, SpotifyDarkGray)
            ) {
                // Drawn after the first avatar, so it sits on top. The surrounding Surface clips
                // it to a circle and adds the 2.dp border.
                SingleArtistAvatar(
                    artistName = name2,
                    imageUrl = imageUrl2,
                    modifier = Modifier.fillMaxSize(),
                    textSize = subTextSize
                )
            }
        }
    }
}
