/*
 * Supplies fixed Compose content (icons, text labels and one icon-plus-text row) for a search
 * screen, its track actions and a song options list. Each entry is a composable lambda stored in a
 * single object. Object properties are initialised once, so every caller gets the same lambda
 * instance instead of building a new one on each recomposition. Nothing here holds state or
 * depends on call order. Colours come from shared theme values, except one literal colour used by
 * the removal and delete entries.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite

/**
 * None of these lambdas capture outside values, so any caller can pass them straight into a
 * content slot. Moving one that takes a parameter into this object would break that, because it
 * would have nowhere to come from.
 */
internal object ComposableSingletonsSearchScreenKt {
    /**
     * The content description is set so screen readers announce the icon. The subtext grey keeps
     * it dimmer than the white action icons further down.
     */
    val searchIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = "Search",
                tint = spotifySubtextGray,
            )
        }

    val clearIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Clear",
                tint = spotifySubtextGray,
            )
        }

    /**
     * The RowScope receiver means this must be invoked inside a row-style slot, such as a button's
     * content. The icon's description is null because the text beside it names the action. The
     * layout runs 18dp icon, then a 6dp gap, then the label.
     */
    val searchOnlineCatalogButtonContent: @Composable() (RowScope.() -> Unit) =
        {
            Icon(Icons.Default.Search, modifier = Modifier.size(18.dp), tint = spotifyBlack, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Search Online Catalog", color = spotifyBlack)
        }

    /**
     * At 28dp this is the largest icon here, compared with 24dp for download and 22dp for removal.
     * Resizing one changes how the group balances.
     */
    val streamTrackIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Stream Track",
                modifier = Modifier.size(28.dp),
                tint = spotifyGreen,
            )
        }

    val downloadToUncategorizedIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = "Download to Uncategorized",
                modifier = Modifier.size(24.dp),
                tint = spotifyWhite,
            )
        }

    /**
     * The literal ARGB colour here is repeated in deleteSongLabel and deleteSongIcon. Change all
     * three together, or the destructive actions will no longer match.
     */
    val removeTrialSongIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Remove Trial Song",
                modifier = Modifier.size(22.dp),
                tint = Color(0xFFC084FC),
            )
        }

    val moreOptionsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.MoreVert,
                contentDescription = "More Options",
                tint = spotifyWhite,
            )
        }

    /**
     * From here on, labels and icons come in separate pairs. Each icon has a null content
     * description and relies on the matching label text for its meaning.
     */
    val addToPlaylistLabel: @Composable () -> Unit =
        {
            Text(
                text = "Add to Playlist",
                color = spotifyWhite,
            )
        }

    /**
     * The parenthesised type is the same function type as the other entries, just written
     * differently.
     */
    val addToPlaylistIcon: @Composable() (() -> Unit) =
        {
            Icon(Icons.AutoMirrored.Filled.PlaylistAdd, tint = spotifyWhite, contentDescription = null)
        }

    val editCoverArtAndTitleLabel: @Composable () -> Unit =
        {
            Text(
                text = "Edit Cover Art & Title",
                color = spotifyWhite,
            )
        }

    val editCoverArtAndTitleIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = null,
                tint = spotifyWhite,
            )
        }

    val editAffiliatedArtistsLabel: @Composable () -> Unit =
        {
            Text(
                text = "Edit Affiliated Artists",
                color = spotifyWhite,
            )
        }

    val editAffiliatedArtistsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Person,
                contentDescription = null,
                tint = spotifyWhite,
            )
        }

    val exportToDownloadsLabel: @Composable () -> Unit =
        {
            Text(
                text = "Export to Downloads",
                color = spotifyWhite,
            )
        }

    /**
     * This reuses the Download vector from downloadToUncategorizedIcon, but with the default size
     * and no description, so the two look and announce differently.
     */
    val exportToDownloadsIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.Download,
                contentDescription = null,
                tint = spotifyWhite,
            )
        }

    /**
     * This label and the icon below share the literal colour rather than spotifyWhite. That sets
     * them apart from the other options.
     */
    val deleteSongLabel: @Composable () -> Unit =
        {
            Text(
                text = "Delete Song",
                color = Color(0xFFC084FC),
            )
        }

    val deleteSongIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Default.DeleteForever,
                contentDescription = null,
                tint = Color(0xFFC084FC),
            )
        }
}
