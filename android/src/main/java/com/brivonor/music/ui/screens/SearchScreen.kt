/*
 * Runs the search tab: the typed query drives a delayed online search, and each result row can
 * stream, download, or download and then open the add-to-playlist dialog. query and searchRequest
 * key one LaunchedEffect, which writes results and isSearching. Results are mapped to Song with
 * toSong, so a tap hands the whole result list to onSongClicked as the queue. download() records
 * in-flight ids in downloadingIds, which rows read to swap their download button for a spinner.
 * Its optional callback receives the library copy, which the menu stores in addToPlaylistSong to
 * open the dialog.
 */
package com.brivonor.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivonor.music.data.manager.OnlineMusicManager
import com.brivonor.music.data.manager.OnlineTrack
import com.brivonor.music.data.model.Song
import com.brivonor.music.ui.components.AddToPlaylistDialog
import com.brivonor.music.ui.components.SongCoverArt
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyCardGray
import com.brivonor.music.ui.theme.spotifyDarkGray
import com.brivonor.music.ui.theme.spotifyGreen
import com.brivonor.music.ui.theme.spotifySubtextGray
import com.brivonor.music.ui.theme.spotifyWhite
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** A search result as a playable song; its online id marks it as a preview. */
private fun OnlineTrack.toSong() = Song(
    id = id,
    title = title,
    artist = artist,
    album = album,
    coverArtUrl = coverArtUrl,
    mediaUrl = streamUrl,
    durationMs = durationMs,
    genre = genre
)

/**
 * Searches the online catalogue as the query is typed (or at once with the button or the
 * keyboard's search key). A result plays on tap, downloads into the library, or is downloaded and
 * then added to playlists.
 */
@Composable
fun SearchScreen(onSongClicked: (Song, List<Song>) -> Unit) {
    val context = LocalContext.current
    // This scope is cancelled when SearchScreen leaves composition, and any downloads launched in
    // it are cancelled with it.
    val scope = rememberCoroutineScope()
    // Saved across configuration changes, unlike results below. After a rotation results start
    // empty, and the effect, keyed on the restored query, searches again after its delay.
    var query by rememberSaveable { mutableStateOf("") }
    var results by remember { mutableStateOf<List<OnlineTrack>>(emptyList()) }
    var isSearching by remember { mutableStateOf(false) }
    // A counter used only as an effect key: bumping it restarts the effect even when the query
    // text is unchanged, and the restarted run still waits its 400 ms.
    var searchRequest by remember { mutableStateOf(0) }
    // The downloaded library copy of a result, whose add-to-playlist dialog is showing.
    var addToPlaylistSong by remember { mutableStateOf<Song?>(null) }
    // Holds an immutable set that is replaced on each change, so Compose sees a new value; adding
    // an id already present leaves a single entry.
    val downloadingIds = remember { mutableStateOf(setOf<String>()) }

    // A new keystroke cancels the pending search, so only a pause in typing searches. A blank
    // query clears the results.
    LaunchedEffect(query, searchRequest) {
        // isBlank also catches whitespace: a query of "   " clears the list without a network
        // call.
        if (query.isBlank()) {
            results = emptyList()
            isSearching = false
            return@LaunchedEffect
        }
        // Cancellation lands here: keys pressed 100 ms apart for "abc" cancel the runs for "a" and
        // "ab", so only "abc" is searched, 400 ms after the last key.
        delay(400)
        // Set only after the wait, so no spinner shows while the user is still typing.
        isSearching = true
        results = try {
            // The effect is keyed on the untrimmed text, so adding a trailing space starts a new
            // run that searches the same trimmed query.
            OnlineMusicManager.searchOnlineTracks(query.trim())
        } catch (e: Exception) {
            // Any failure is shown as an empty list, which then brings up the "No results yet"
            // row.
            emptyList()
        }
        isSearching = false
    }

    // Downloads the track into the library; the returned song is the library copy, or null.
    fun download(track: OnlineTrack, then: (Song) -> Unit = {}) {
        // Marked before launching, so the row shows its spinner on the next frame rather than
        // after the coroutine starts.
        downloadingIds.value = downloadingIds.value + track.id
        scope.launch {
            val song = OnlineMusicManager.downloadDirectAudioStream(context, track)
            // Removed whether the download succeeded or not, so a failed download brings the
            // button back.
            downloadingIds.value = downloadingIds.value - track.id
            // then runs only on success; the plain download button passes none and uses the no-op
            // default.
            if (song != null) then(song)
        }
    }

    // Shown while a song is set; dismissing clears it, which removes the dialog on the next
    // recomposition.
    addToPlaylistSong?.let { song ->
        AddToPlaylistDialog(song = song, onDismiss = { addToPlaylistSong = null })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(spotifyBlack)
            .statusBarsPadding()
    ) {
        Text(
            text = "Search",
            color = spotifyWhite,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(16.dp)
        )
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            placeholder = { Text("What do you want to listen to?", color = spotifySubtextGray) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = "Search", tint = spotifySubtextGray) },
            trailingIcon = {
                if (query.isNotEmpty()) {
                    // Clearing sets an empty query, which takes the effect's blank path and
                    // empties the list at once, with no delay.
                    IconButton(onClick = { query = "" }) {
                        Icon(Icons.Default.Clear, contentDescription = "Clear", tint = spotifySubtextGray)
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { searchRequest++ }),
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = spotifyWhite,
                unfocusedTextColor = spotifyWhite,
                focusedContainerColor = spotifyDarkGray,
                unfocusedContainerColor = spotifyDarkGray,
                focusedBorderColor = spotifyGreen,
                unfocusedBorderColor = spotifyDarkGray
            )
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Disabled for blank text, because the effect would only clear the list for it.
        Button(
            onClick = { searchRequest++ },
            enabled = query.isNotBlank(),
            modifier = Modifier.padding(horizontal = 16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen)
        ) {
            Icon(Icons.Default.Search, modifier = Modifier.size(18.dp), tint = spotifyBlack, contentDescription = null)
            Spacer(Modifier.width(6.dp))
            Text("Search Online Catalog", color = spotifyBlack)
        }

        // Results are replaced only at the end of the effect, so the previous list stays visible
        // under this spinner until the new search returns.
        if (isSearching) {
            Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = spotifyGreen)
            }
        }

        // Built on each recomposition from the current results and passed as the queue from every
        // row, so playback starts within the full result list.
        val resultSongs = results.map { it.toSong() }
        LazyColumn(
            contentPadding = PaddingValues(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Keying by id keeps each row's remembered menu state with its track when the results
            // change. A LazyColumn rejects duplicate keys, so result ids must be unique.
            items(results, key = { it.id }) { track ->
                val song = track.toSong()
                var isMenuExpanded by remember { mutableStateOf(false) }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .clickable { onSongClicked(song, resultSongs) }
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    SongCoverArt(
                        coverArtUrl = track.coverArtUrl,
                        title = track.title,
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp))
                    )
                    Spacer(modifier = Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(track.title, color = spotifyWhite, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                        Text(track.artist, color = spotifySubtextGray, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Does the same as tapping the row.
                    IconButton(onClick = { onSongClicked(song, resultSongs) }) {
                        Icon(Icons.Default.PlayArrow, contentDescription = "Stream Track", modifier = Modifier.size(28.dp), tint = spotifyGreen)
                    }
                    // Reading downloadingIds.value here makes the row recompose when the set
                    // changes.
                    if (track.id in downloadingIds.value) {
                        CircularProgressIndicator(color = spotifyGreen, modifier = Modifier.size(24.dp))
                    } else {
                        // No callback, so the track only goes into the library.
                        IconButton(onClick = { download(track) }) {
                            Icon(Icons.Default.Download, contentDescription = "Download to Uncategorized", modifier = Modifier.size(24.dp), tint = spotifyWhite)
                        }
                    }
                    // The Box anchors the dropdown menu to the More Options button.
                    Box {
                        IconButton(onClick = { isMenuExpanded = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "More Options", tint = spotifyWhite)
                        }
                        DropdownMenu(
                            expanded = isMenuExpanded,
                            onDismissRequest = { isMenuExpanded = false },
                            modifier = Modifier.background(spotifyCardGray)
                        ) {
                            // Playlists hold library songs only, so the track is downloaded first.
                            DropdownMenuItem(
                                text = { Text("Add to Playlist", color = spotifyWhite) },
                                onClick = {
                                    isMenuExpanded = false
                                    download(track) { addToPlaylistSong = it }
                                },
                                leadingIcon = { Icon(Icons.AutoMirrored.Filled.PlaylistAdd, tint = spotifyWhite, contentDescription = null) }
                            )
                        }
                    }
                }
            }
            // Also true during the 400 ms wait on a fresh query, since isSearching is still false
            // then. Typing "a" on an empty list shows this row until the spinner appears.
            if (!isSearching && results.isEmpty() && query.isNotBlank()) {
                item {
                    Text("No results yet", color = spotifySubtextGray, modifier = Modifier.padding(vertical = 16.dp))
                }
            }
        }
    }
}
