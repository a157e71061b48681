package com.brivonor.music.ui.screens

import android.content.Context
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
import com.brivonor.music.data.model.Artist
import com.brivonor.music.data.model.Playlist
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * These accessors read State values, so a call made during composition subscribes that scope to
 * later changes.
 */
internal fun PlaylistDetailScreenLambda0(songsState: State<List<Song>>) = songsState.value

internal fun PlaylistDetailScreenLambda1(customPlaylists: State<List<Playlist>>) = customPlaylists.value

internal fun PlaylistDetailScreenLambda2(featuredPlaylists: State<List<Playlist>>) = featuredPlaylists.value

internal fun PlaylistDetailScreenLambda3(playbackState: State<PlaybackState>) = playbackState.value

internal fun PlaylistDetailScreenLambda5(removedPreviewSongIds: State<Set<String>>) = removedPreviewSongIds.value

internal fun PlaylistDetailScreenLambda6(suggestedArtistsMap: State<Map<String, Artist>>) = suggestedArtistsMap.value

internal fun PlaylistDetailScreenLambda7(removedSongIds: State<Set<String>>) = removedSongIds.value

internal fun PlaylistDetailScreenLambda9(activePlaylistId: MutableState<String>) = activePlaylistId.value

internal fun PlaylistDetailScreenLambda10(activePlaylistId: MutableState<String>,it:String) { activePlaylistId.value=it }

/**
 * refreshTrigger is a counter whose only job is to change, so its value carries no meaning.
 */
internal fun PlaylistDetailScreenLambda12(refreshTrigger: MutableIntState) = refreshTrigger.intValue

internal fun PlaylistDetailScreenLambda13(refreshTrigger: MutableIntState,it:Int) { refreshTrigger.intValue=it }

internal fun PlaylistDetailScreenLambda16(isOnlineSuggestionsEnabled: State<Boolean>) = isOnlineSuggestionsEnabled.value

internal fun PlaylistDetailScreenLambda17(isEnhancePlaylistsEnabled: State<Boolean>) = isEnhancePlaylistsEnabled.value

internal fun PlaylistDetailScreenLambda22(isEditDialogVisible: MutableState<Boolean>) = isEditDialogVisible.value

internal fun PlaylistDetailScreenLambda23(isEditDialogVisible: MutableState<Boolean>,it:Boolean) { isEditDialogVisible.value=it }

internal fun PlaylistDetailScreenLambda25(isArtistEditDialogVisible: MutableState<Boolean>) = isArtistEditDialogVisible.value

internal fun PlaylistDetailScreenLambda26(isArtistEditDialogVisible: MutableState<Boolean>,it:Boolean) { isArtistEditDialogVisible.value=it }

internal fun PlaylistDetailScreenLambda28(isSortDialogVisible: MutableState<Boolean>) = isSortDialogVisible.value

internal fun PlaylistDetailScreenLambda29(isSortDialogVisible: MutableState<Boolean>,it:Boolean) { isSortDialogVisible.value=it }

/**
 * Dismissing only hides the dialog and leaves the repository unchanged.
 */
internal fun PlaylistDetailScreenLambda46Lambda45(isEditDialogVisible: MutableState<Boolean>) { PlaylistDetailScreenLambda23(isEditDialogVisible,false) }

/**
 * Saves the edits, then bumps refreshTrigger by one so that anything keyed on it reloads the
 * playlist, for example 4 becomes 5.
 */
internal fun PlaylistDetailScreenLambda48Lambda47(
    updatedPlaylist: Playlist,
    refreshTrigger: MutableIntState,
    newTitle: String,
    newDesc: String,
    newCover: String
) { MusicRepository.updatePlaylist(updatedPlaylist.id, newTitle, newDesc, newCover); PlaylistDetailScreenLambda13(refreshTrigger,PlaylistDetailScreenLambda12(refreshTrigger)+1) }

/**
 * Dismissing only hides the artist dialog and leaves the repository unchanged.
 */
internal fun PlaylistDetailScreenLambda50Lambda49(isArtistEditDialogVisible: MutableState<Boolean>) { PlaylistDetailScreenLambda26(isArtistEditDialogVisible,false) }

// The dialog has already saved the edit; the artist page id becomes "artist_" plus the new name
// with unsafe characters replaced by '_'
internal fun PlaylistDetailScreenLambda52Lambda51(
    updatedPlaylist: Playlist,
    activePlaylistId: MutableState<String>,
    refreshTrigger: MutableIntState,
    isArtistEditDialogVisible: MutableState<Boolean>,
    newName: String,
    newImageUrl: String
) { val newId="artist_"+newName.replace(Regex("[^a-zA-Z0-9_-]"),"_"); PlaylistDetailScreenLambda10(activePlaylistId,newId); PlaylistDetailScreenLambda13(refreshTrigger,PlaylistDetailScreenLambda12(refreshTrigger)+1); PlaylistDetailScreenLambda26(isArtistEditDialogVisible,false) }

/**
 * Hides the artist dialog before navigating back, so that it is not still showing if the screen is
 * shown again.
 */
internal fun PlaylistDetailScreenLambda54Lambda53(onBackClick: Function0<Unit>,isArtistEditDialogVisible: MutableState<Boolean>) { PlaylistDetailScreenLambda26(isArtistEditDialogVisible,false); onBackClick() }

/**
 * Supplies a fresh LazyListState that starts scrolled to the top.
 */
internal fun PlaylistDetailScreenLambda56Lambda55() = LazyListState()
