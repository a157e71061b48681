/*
 * Holds ready-made composable lambdas, icon glyphs and text labels, that the full-screen player
 * can drop into button and menu slots. Each is a top-level val of type @Composable () -> Unit, so
 * Kotlin creates it once and every caller gets the same lambda instance. Labels and icons come in
 * pairs that share one caption, so the visible text and the screen-reader description stay
 * identical. Colors come from the theme constants, except for one literal color.
 */
package com.brivonor.music.shared.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brivonor.music.shared.ui.theme.SpotifyGreen
import com.brivonor.music.shared.ui.theme.SpotifyWhite

/**
 * Icons and labels shown by the full-screen player.
 */
internal val MinimizeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.KeyboardArrowDown,
        contentDescription = "Minimize",
        modifier = Modifier.size(32.dp),
        tint = SpotifyWhite
    )
}

/**
 * Tinted with a literal color rather than a theme constant, so theme changes do not reach it; it
 * is the same value the delete entries use.
 */
internal val RemovePreviewIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "Remove Preview Track",
        modifier = Modifier.size(24.dp),
        tint = Color(0xFFC084FC)
    )
}

/**
 * With no size modifier, Icon falls back to the Material default of 24.dp.
 */
internal val MoreOptionsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.MoreVert,
        contentDescription = "More options",
        tint = SpotifyWhite
    )
}

/**
 * This text must stay equal to AddToPlaylistIcon's contentDescription so spoken and shown wording
 * agree.
 */
internal val AddToPlaylistText: @Composable () -> Unit = {
    Text(text = "Add to Playlist", color = SpotifyWhite)
}

/**
 * The AutoMirrored variant flips horizontally in right-to-left layouts, unlike the other glyphs
 * here.
 */
internal val AddToPlaylistIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.PlaylistAdd,
        contentDescription = "Add to Playlist",
        tint = SpotifyWhite
    )
}

internal val EditCoverArtText: @Composable () -> Unit = {
    Text(text = "Edit Cover Art & Title", color = SpotifyWhite)
}

internal val EditCoverArtIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Edit,
        contentDescription = "Edit Cover Art & Title",
        tint = SpotifyWhite
    )
}

internal val EditAffiliatedArtistsText: @Composable () -> Unit = {
    Text(text = "Edit Affiliated Artists", color = SpotifyWhite)
}

internal val EditAffiliatedArtistsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Person,
        contentDescription = "Edit Affiliated Artists",
        tint = SpotifyWhite
    )
}

/**
 * Tinted with the theme's green instead of white, and it has no matching text lambda in this set.
 */
internal val PlaybackSpeedIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Speed,
        contentDescription = "Playback Speed",
        tint = SpotifyGreen
    )
}

internal val ExportToDownloadsText: @Composable () -> Unit = {
    Text(text = "Export to Downloads", color = SpotifyWhite)
}

internal val ExportToDownloadsIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Download,
        contentDescription = "Export to Downloads",
        tint = SpotifyWhite
    )
}

/**
 * The text and DeleteSongIcon share the literal color, setting the destructive entry apart from
 * the white ones.
 */
internal val DeleteSongText: @Composable () -> Unit = {
    Text(text = "Delete Song", color = Color(0xFFC084FC))
}

internal val DeleteSongIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.DeleteForever,
        contentDescription = "Delete Song",
        tint = Color(0xFFC084FC)
    )
}

/**
 * At 28.dp it is larger than the 24.dp default but smaller than the 32.dp and 36.dp controls.
 */
internal val AudioOutputDevicesIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Devices,
        contentDescription = "Audio Output Devices",
        modifier = Modifier.size(28.dp),
        tint = SpotifyGreen
    )
}

/**
 * Previous and Next both use 36.dp, so changing one size without the other makes the skip controls
 * lopsided.
 */
internal val PreviousIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.SkipPrevious,
        contentDescription = "Previous",
        modifier = Modifier.size(36.dp),
        tint = SpotifyWhite
    )
}

internal val NextIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.SkipNext,
        contentDescription = "Next",
        modifier = Modifier.size(36.dp),
        tint = SpotifyWhite
    )
}
