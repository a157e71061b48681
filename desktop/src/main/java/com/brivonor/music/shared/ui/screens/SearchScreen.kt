/*
 * Turns typed text into a list of playable songs, with a browse grid shown while nothing is being
 * searched. Typing updates query. The first effect waits for a pause in typing and then copies the
 * trimmed text into searchTerm. The second effect, keyed on searchTerm and searchRequest, runs the
 * catalog search: it shows each partial batch as it arrives and ends with the final list. The
 * button and the category grid write searchTerm directly and skip the wait. Which view appears
 * depends only on searchTerm, isSearching and results.
 */
package com.brivonor.music.shared.ui.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivonor.music.shared.data.manager.OnlineMusicManager
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.ui.components.AddToPlaylistDialog
import com.brivonor.music.shared.ui.components.CategoryCard
import com.brivonor.music.shared.ui.components.SongCoverArt
import com.brivonor.music.shared.ui.theme.spotifyBlack
import com.brivonor.music.shared.ui.theme.spotifyCardGray
import com.brivonor.music.shared.ui.theme.spotifyDarkGray
import com.brivonor.music.shared.ui.theme.spotifyGreen
import com.brivonor.music.shared.ui.theme.spotifySubtextGray
import com.brivonor.music.shared.ui.theme.spotifyWhite
import kotlinx.coroutines.delay

/** Pause in typing after which the online catalog is searched. */
private const val SEARCH_DEBOUNCE_MS = 400L

/**
 * Searches the online catalog as the user types (or at once through "Search Online Catalog").
 * Results fill in as each source answers. A result plays through [onSelectSong] with the results
 * as its queue, and its menu adds it to playlists. With no query, the browse categories show; a
 * category searches its own charts.
 */
@Composable
fun SearchScreen(
    onSelectSong: (Song, List<Song>) -> Unit
) {
    // query keeps the text field contents exactly as typed, untrimmed. Search terms are only ever
    // derived from it by the effects and the button.
    var query by remember { mutableStateOf("") }
    // The term actually searched: the typed query, or a category id picked from the grid.
    var searchTerm by remember { mutableStateOf("") }
    // Bumped by the search button, so the same term can be searched again at once.
    var searchRequest by remember { mutableIntStateOf(0) }
    // results is always replaced whole, never appended to. Each batch from the search callback
    // overwrites the one before it.
    var results by remember { mutableStateOf<List<Song>>(emptyList()) }
    // isSearching is true from the start of a non-blank search until its final list arrives. It is
    // what separates "nothing found yet" from "no results".
    var isSearching by remember { mutableStateOf(false) }
    // A non-null song here shows the playlist dialog for that song, and dismissing the dialog sets
    // this back to null.
    var songForPlaylistDialog by remember { mutableStateOf<Song?>(null) }

    // Keyed on query, so each keystroke cancels the pending delay and starts a new one. Only a
    // pause of SEARCH_DEBOUNCE_MS reaches the assignment: typing "ab" and then "abc" within 400 ms
    // searches "abc" alone.
    LaunchedEffect(query) {
        // Clearing the field resets searchTerm at once, without waiting, which brings back the
        // browse grid.
        if (query.isBlank()) {
            searchTerm = ""
            return@LaunchedEffect
        }
        delay(SEARCH_DEBOUNCE_MS)
        // If the trimmed text equals the current searchTerm, this write changes nothing and no new
        // search starts. For example, adding a trailing space gives the same term.
        searchTerm = query.trim()
    }

    // A change to either key cancels this coroutine and starts it again. A term that is blank, for
    // example because the field was just cleared, empties the list and stops the progress bar.
    LaunchedEffect(searchTerm, searchRequest) {
        if (searchTerm.isBlank()) {
            results = emptyList()
            isSearching = false
            return@LaunchedEffect
        }
        // Results are cleared before searching, so rows from the previous term do not linger under
        // the progress bar.
        isSearching = true
        results = emptyList()
        // The callback receives batches while the call is still running, and each one is mapped to
        // songs and shown. The returned list is then mapped once more and replaces whatever the
        // last batch showed.
        val tracks = OnlineMusicManager.searchOnlineTracks(searchTerm) { batch ->
            results = batch.map { OnlineMusicManager.toSong(it) }
        }
        results = tracks.map { OnlineMusicManager.toSong(it) }
        isSearching = false
    }

    // The dialog is composed before the column, and only while a song is selected.
    songForPlaylistDialog?.let { song ->
        AddToPlaylistDialog(song = song, onDismiss = { songForPlaylistDialog = null })
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(spotifyBlack)
            .padding(16.dp)
    ) {
        Text("Search", color = spotifyWhite, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("What do you want to listen to?", color = spotifySubtextGray) },
            leadingIcon = ComposableSingletonsSearchScreenKt.searchIcon,
            trailingIcon = if (query.isNotEmpty()) {
                { IconButton(onClick = { query = "" }, content = ComposableSingletonsSearchScreenKt.clearIcon) }
            } else null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = spotifyWhite,
                unfocusedTextColor = spotifyWhite,
                focusedBorderColor = spotifyGreen,
                unfocusedBorderColor = spotifySubtextGray
            )
        )
        Spacer(Modifier.height(12.dp))
        // The button writes searchTerm directly, skipping the debounce. Incrementing searchRequest
        // makes the search effect rerun even when the term is unchanged, such as pressing the
        // button twice on the same text. A blank field does nothing.
        Button(
            onClick = {
                if (query.isNotBlank()) {
                    searchTerm = query.trim()
                    searchRequest++
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = spotifyGreen),
            content = ComposableSingletonsSearchScreenKt.searchOnlineCatalogButtonContent
        )
        Spacer(Modifier.height(12.dp))
        // The bar shows only while isSearching, so it appears above partial results as well as
        // above an empty list.
        if (isSearching) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = spotifyGreen, trackColor = spotifyDarkGray)
            Spacer(Modifier.height(8.dp))
        }

        // A blank term shows the grid. A finished search with nothing found shows the message.
        // Every other case shows the list, including one still loading, which may be empty.
        if (searchTerm.isBlank()) {
            Text("Browse all", color = spotifyWhite, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 180.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Picking a category writes its id straight into searchTerm and leaves query
                // untouched. The text field therefore keeps what was typed while the category's
                // results load. Keying by id keeps each card's identity stable.
                items(MusicRepository.categories, key = { it.id }) { category ->
                    CategoryCard(category = category, onClick = { searchTerm = category.id })
                }
            }
        } else if (!isSearching && results.isEmpty()) {
            // This is reached only once isSearching is false, so an empty list during a search
            // shows the bar rather than this text.
            Text("No results for \"$searchTerm\"", color = spotifySubtextGray)
        } else {
            LazyColumn(
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each row's play callback passes the whole results list as the queue, as it stood
                // when the row was composed.
                items(results) { song ->
                    SearchResultRow(
                        song = song,
                        onPlay = { onSelectSong(song, results) },
                        onAddToPlaylist = { songForPlaylistDialog = song }
                    )
                }
            }
        }
    }
}

/**
 * Draws one result row. A tap anywhere on the row and a tap on the play icon both call onPlay,
 * while the overflow menu offers only adding to a playlist.
 */
@Composable
private fun SearchResultRow(song: Song, onPlay: () -> Unit, onAddToPlaylist: () -> Unit) {
    // Each row keeps its own menu flag, so opening one row's menu leaves the others closed.
    var isMenuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(spotifyCardGray)
            .clickable(onClick = onPlay)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SongCoverArt(
            coverArtUrl = song.coverArtUrl,
            title = song.title,
            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(4.dp)),
            songId = song.id
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column only the width left after the fixed-size art and icons.
        // Long titles and artists are cut with an ellipsis instead of pushing the buttons out of
        // the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(song.title, color = spotifyWhite, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.SemiBold)
            Text(song.artist, color = spotifySubtextGray, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        IconButton(onClick = onPlay, content = ComposableSingletonsSearchScreenKt.streamTrackIcon)
        // The Box anchors the dropdown to the more-options button.
        Box {
            IconButton(onClick = { isMenuExpanded = true }, content = ComposableSingletonsSearchScreenKt.moreOptionsIcon)
            DropdownMenu(
                expanded = isMenuExpanded,
                onDismissRequest = { isMenuExpanded = false },
                modifier = Modifier.background(spotifyDarkGray)
            ) {
                // The menu is closed before onAddToPlaylist runs, so it is not left open behind
                // the dialog that call leads to.
                DropdownMenuItem(
                    text = ComposableSingletonsSearchScreenKt.addToPlaylistLabel,
                    leadingIcon = ComposableSingletonsSearchScreenKt.addToPlaylistIcon,
                    onClick = {
                        isMenuExpanded = false
                        onAddToPlaylist()
                    }
                )
            }
        }
    }
}
