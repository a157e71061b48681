/*
 * Gives the playlist detail screen small getters and setters over Compose State holders, plus the
 * handlers its edit dialogs call. Dialog flags, the active playlist id and the refresh counter are
 * MutableStates owned by the caller; every helper reads or writes .value and keeps nothing of its
 * own. The save handlers always bump refreshTrigger by one after doing their work, and
 * onArtistProfileSaved also moves activePlaylistId to the renamed artist page and then hides its
 * dialog. For example, the name "AC/DC" becomes the id "artist_AC_DC", and "Beyoncé" becomes
 * "artist_Beyonc_" because é is outside the allowed ASCII range.
 */
package com.brivonor.music.shared.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.brivonor.music.shared.data.model.Artist
import com.brivonor.music.shared.data.model.Playlist
import com.brivonor.music.shared.data.model.Song
import com.brivonor.music.shared.data.repository.MusicRepository
import com.brivonor.music.shared.playback.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors read State values, so a call made during composition subscribes that scope to
 * later changes.
 */
internal fun currentSongs(songsState: State<List<Song>>) = songsState.value

/**
 * Like currentSongs, this returns the list held at the moment of the call, and a caller keeping
 * the result does not see later changes.
 */
internal fun currentCustomPlaylists(customPlaylists: State<List<Playlist>>) = customPlaylists.value

internal fun currentFeaturedPlaylists(featuredPlaylists: State<List<Playlist>>) = featuredPlaylists.value

internal fun currentPlaybackState(playbackState: State<PlaybackState>) = playbackState.value

internal fun currentRemovedPreviewSongIds(removedPreviewSongIds: State<Set<String>>) = removedPreviewSongIds.value

internal fun currentSuggestedArtists(suggestedArtistsMap: State<Map<String, Artist>>) = suggestedArtistsMap.value

internal fun currentRemovedSongIds(removedSongIds: State<Set<String>>) = removedSongIds.value

/**
 * activePlaylistId is writable, unlike the list states above, because onArtistProfileSaved
 * switches the page to a new id after a rename.
 */
internal fun currentActivePlaylistId(activePlaylistId: MutableState<String>) = activePlaylistId.value

/**
 * The id is stored as given with no check, so an empty or unknown id is written just the same.
 */
internal fun setActivePlaylistId(activePlaylistId: MutableState<String>,it:String) { activePlaylistId.value=it }

/**
 * refreshTrigger is a counter whose only job is to change, so its value carries no meaning.
 */
internal fun currentRefreshTrigger(refreshTrigger: MutableIntState) = refreshTrigger.intValue

/**
 * Every caller in these helpers passes the current value plus one. At Int.MAX_VALUE that addition
 * wraps to Int.MIN_VALUE, which is still a change and still triggers a reload.
 */
internal fun setRefreshTrigger(refreshTrigger: MutableIntState,it:Int) { refreshTrigger.intValue=it }

/**
 * The two feature flags arrive as read-only State, so they have getters here but no setters.
 */
internal fun currentOnlineSuggestionsEnabled(isOnlineSuggestionsEnabled: State<Boolean>) = isOnlineSuggestionsEnabled.value

internal fun currentEnhancePlaylistsEnabled(isEnhancePlaylistsEnabled: State<Boolean>) = isEnhancePlaylistsEnabled.value

/**
 * Each dialog flag has a getter and setter pair; toggleSortDialog in the header combines the sort
 * pair to flip its flag.
 */
internal fun isEditDialogShown(isEditDialogVisible: MutableState<Boolean>) = isEditDialogVisible.value

internal fun setEditDialogShown(isEditDialogVisible: MutableState<Boolean>,it:Boolean) { isEditDialogVisible.value=it }

internal fun isArtistEditDialogShown(isArtistEditDialogVisible: MutableState<Boolean>) = isArtistEditDialogVisible.value

/**
 * This is the single write path for the artist dialog flag: openEditDialog passes true, while
 * dismiss, save and back all pass false.
 */
internal fun setArtistEditDialogShown(isArtistEditDialogVisible: MutableState<Boolean>,it:Boolean) { isArtistEditDialogVisible.value=it }

internal fun isSortDialogShown(isSortDialogVisible: MutableState<Boolean>) = isSortDialogVisible.value

internal fun setSortDialogShown(isSortDialogVisible: MutableState<Boolean>,it:Boolean) { isSortDialogVisible.value=it }

/**
 * Dismissing only hides the dialog and leaves the repository unchanged.
 */
internal fun dismissEditDialog(isEditDialogVisible: MutableState<Boolean>) { setEditDialogShown(isEditDialogVisible,false) }

/**
 * Saves the edits, then bumps refreshTrigger by one so that anything keyed on it reloads the
 * playlist, for example 4 becomes 5.
 */
internal fun savePlaylistEditsAndRefresh(
    updatedPlaylist: Playlist,
    refreshTrigger: MutableIntState,
    newTitle: String,
    newDesc: String,
    newCover: String
) { MusicRepository.updatePlaylist(updatedPlaylist.id, newTitle, newDesc, newCover); setRefreshTrigger(refreshTrigger,currentRefreshTrigger(refreshTrigger)+1) }

/**
 * Dismissing only hides the artist dialog and leaves the repository unchanged.
 */
internal fun dismissArtistEditDialog(isArtistEditDialogVisible: MutableState<Boolean>) { setArtistEditDialogShown(isArtistEditDialogVisible,false) }

// The dialog has already saved the edit; the artist page id becomes "artist_" plus the new name
// with unsafe characters replaced by '_'
internal fun onArtistProfileSaved(
    updatedPlaylist: Playlist,
    activePlaylistId: MutableState<String>,
    refreshTrigger: MutableIntState,
    isArtistEditDialogVisible: MutableState<Boolean>,
    newName: String,
    newImageUrl: String
) { val newId="artist_"+newName.replace(Regex("[^a-zA-Z0-9_-]"),"_"); setActivePlaylistId(activePlaylistId,newId); setRefreshTrigger(refreshTrigger,currentRefreshTrigger(refreshTrigger)+1); setArtistEditDialogShown(isArtistEditDialogVisible,false) }

/**
 * Hides the artist dialog before navigating back, so that it is not still showing if the screen is
 * shown again.
 */
internal fun closeArtistEditDialogAndGoBack(onBackClick: Function0<Unit>,isArtistEditDialogVisible: MutableState<Boolean>) { setArtistEditDialogShown(isArtistEditDialogVisible,false); onBackClick() }

/**
 * Supplies a fresh LazyListState that starts scrolled to the top.
 */
internal fun newLazyListState() = LazyListState()
