/*
 * Defines top-level values, each holding a `@Composable () -> Unit` lambda that draws one fixed
 * icon or text label. Because they are values rather than functions, they can be passed straight
 * into slot parameters that expect content lambdas. Most of them take their colors from the
 * theme's `spotifyWhite`, `spotifyGreen` and `spotifyBlack`. The close, delete text and delete
 * icon entries instead share the fixed `0xFFC084FC` color literal. The values share no state, and
 * they can be composed in any order.
 */
package com.brivonor.music.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * At 32dp this icon is larger than Material3's default icon size of 24dp, so it stands out from
 * the other top-bar icons.
 */
val minimizeIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Minimize", modifier = Modifier.size(32.dp), tint = spotifyWhite)
}
/**
 * The close icon uses the same color literal as the delete entries, so both removal-style actions
 * look alike.
 */
val removePreviewTrackIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Close, contentDescription = "Remove Preview Track", modifier = Modifier.size(24.dp), tint = Color(0xFFC084FC))
}
/**
 * No size modifier is set here, so the Material3 default icon size applies.
 */
val moreOptionsIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.MoreVert, contentDescription = "More options", tint = spotifyWhite)
}
/**
 * Text and icon values come in pairs with matching wording, each pair shaped for a label slot and
 * a leading-icon slot.
 */
val addToPlaylistText: @Composable () -> Unit = {
    Text("Add to Playlist", color = spotifyWhite)
}
val addToPlaylistIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.PlaylistAdd, contentDescription = "Add to Playlist", tint = spotifyWhite)
}
val editCoverArtText: @Composable () -> Unit = {
    Text("Edit Cover Art & Title", color = spotifyWhite)
}
val editCoverArtIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Edit, contentDescription = "Edit Cover Art & Title", tint = spotifyWhite)
}
val editAffiliatedArtistsText: @Composable () -> Unit = {
    Text("Edit Affiliated Artists", color = spotifyWhite)
}
val editAffiliatedArtistsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Person, contentDescription = "Edit Affiliated Artists", tint = spotifyWhite)
}
/**
 * This icon is tinted `spotifyGreen` rather than white and has no matching text value.
 */
val playbackSpeedIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Speed, contentDescription = "Playback Speed", tint = spotifyGreen)
}
val exportToDownloadsText: @Composable () -> Unit = {
    Text("Export to Downloads", color = spotifyWhite)
}
val exportToDownloadsIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, contentDescription = "Export to Downloads", tint = spotifyWhite)
}
/**
 * The text and the icon for delete both use the literal color instead of a theme color.
 */
val deleteSongText: @Composable () -> Unit = {
    Text("Delete Song", color = Color(0xFFC084FC))
}
val deleteSongIcon: @Composable () -> Unit = {
    Icon(Icons.Default.DeleteForever, contentDescription = "Delete Song", tint = Color(0xFFC084FC))
}
/**
 * The padding is set on the `Text` itself, so any container around it gets 8dp of horizontal and
 * 3dp of vertical space around the letters.
 */
val previewTrackLabel: @Composable () -> Unit = {
    Text(
        text = "PREVIEW TRACK",
        color = spotifyGreen,
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 11.sp
        ),
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
/**
 * The `spotifyBlack` tint needs a lighter background behind the icon for it to stay visible.
 */
val downloadTrackIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Download, contentDescription = "Download Track", modifier = Modifier.size(22.dp), tint = spotifyBlack)
}
/**
 * The previous and next icons are 36dp, the largest size among these values.
 */
val previousIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SkipPrevious, contentDescription = "Previous", modifier = Modifier.size(36.dp), tint = spotifyWhite)
}
val nextIcon: @Composable () -> Unit = {
    Icon(Icons.Default.SkipNext, contentDescription = "Next", modifier = Modifier.size(36.dp), tint = spotifyWhite)
}
/**
 * The `Box` has no size of its own, so centering only has an effect when the parent's constraints
 * make it larger than the 24dp icon.
 */
val audioOutputDevicesBox: @Composable () -> Unit = {
    Box(
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Default.Devices,
            contentDescription = "Audio Output Devices",
            modifier = Modifier.size(24.dp),
            tint = spotifyWhite
        )
    }
}
