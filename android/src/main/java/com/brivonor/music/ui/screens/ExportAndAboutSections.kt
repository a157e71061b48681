/*
 * Adds settings-list items for exporting playlists and for about and legal information. The export
 * path runs from the button in ExportPlaylistsCardContent to exportAllPlaylists. That function
 * reads every playlist from MusicRepository at click time and hands them, with the same Context,
 * to LocalMusicManager. The about section forwards the caller's privacy-policy visibility state,
 * unchanged, into PrivacyPolicySection inside a rounded card.
 */
package com.brivonor.music.ui.screens

import androidx.compose.runtime.Composable
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite

/**
 * Adds exactly one lazy item, and the Context is captured by that item's lambda, so every
 * recomposition of the item uses the same Context.
 */
fun LazyListScope.exportAllSongsSection(context: Context) {
    item { ExportPlaylistsItem(context) }
}

// The export row: what it does, and the button that runs it.
@Composable
fun ExportPlaylistsCardContent(context: Context) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the text column take only the width the button leaves, so a long
            // description wraps instead of pushing the button off the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Export All Songs", color = spotifyWhite, style = MaterialTheme.typography.titleMedium)
                Text("Exports all playlists into organized folders inside Downloads/brivonor export folders", color = spotifySubtextGray, style = MaterialTheme.typography.bodyMedium)
            }
            // The 8dp spacer keeps the button from touching the text even when the weighted column
            // fills all the remaining width.
            Spacer(modifier = Modifier.width(8.dp))
            // The click calls the export directly with the context this section was given.
            Button(onClick = { exportAllPlaylists(context) }, colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)) {
                Text("Export", color = spotifyBlack)
            }
        }
    }
}

// Writes every playlist from the repository into the Downloads export folders.
fun exportAllPlaylists(context: Context) {
    // Playlists are read when the button is pressed, so the export reflects the repository at that
    // moment, not when the screen was built.
    val playlists = MusicRepository.getAllPlaylists()
    // The call is made from the button's onClick, so the click handler does not return until this
    // call does; an empty playlist list is passed on as is.
    LocalMusicManager.exportAllPlaylistsToDownloads(context, playlists)
}

/**
 * The MutableState itself is passed on, so privacyPolicyContent works on the same state object the
 * caller holds.
 */
fun LazyListScope.aboutAndLegalSection(isReadOnlyPrivacyPolicyVisible: MutableState<Boolean>) {
    // Heading, card and both spacers share one item, so they scroll in and out together as a
    // single unit.
    item {
        Text("About & Legal", color = spotifyGreen, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        // The clip rounds the gray card to 8dp corners, so the privacy content is cut to the same
        // shape.
        Surface(modifier = Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(8.dp)), color = spotifyCardGray) { PrivacyPolicySection(isReadOnlyPrivacyPolicyVisible) }
        // Leaves 120dp of blank space below the card at the end of this item.
        Spacer(modifier = Modifier.height(120.dp))
    }
}
