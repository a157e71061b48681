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
private fun PlaylistDetailScreenLambda0(songsState: State<List<Song>>) = songsState.value

private fun PlaylistDetailScreenLambda1(customPlaylists: State<List<Playlist>>) = customPlaylists.value

private fun PlaylistDetailScreenLambda2(featuredPlaylists: State<List<Playlist>>) = featuredPlaylists.value

private fun PlaylistDetailScreenLambda3(playbackState: State<PlaybackState>) = playbackState.value

private fun PlaylistDetailScreenLambda5(removedPreviewSongIds: State<Set<String>>) = removedPreviewSongIds.value

private fun PlaylistDetailScreenLambda6(suggestedArtistsMap: State<Map<String, Artist>>) = suggestedArtistsMap.value

private fun PlaylistDetailScreenLambda7(removedSongIds: State<Set<String>>) = removedSongIds.value

private fun PlaylistDetailScreenLambda9(activePlaylistId: MutableState<String>) = activePlaylistId.value

private fun PlaylistDetailScreenLambda10(activePlaylistId: MutableState<String>,it:String) { activePlaylistId.value=it }

/**
 * refreshTrigger is a counter whose only job is to change, so its value carries no meaning.
 */
private fun PlaylistDetailScreenLambda12(refreshTrigger: MutableIntState) = refreshTrigger.intValue

private fun PlaylistDetailScreenLambda13(refreshTrigger: MutableIntState,it:Int) { refreshTrigger.intValue=it }

private fun PlaylistDetailScreenLambda16(isOnlineSuggestionsEnabled: State<Boolean>) = isOnlineSuggestionsEnabled.value

private fun PlaylistDetailScreenLambda17(isEnhancePlaylistsEnabled: State<Boolean>) = isEnhancePlaylistsEnabled.value

private fun PlaylistDetailScreenLambda22(isEditDialogVisible: MutableState<Boolean>) = isEditDialogVisible.value

private fun PlaylistDetailScreenLambda23(isEditDialogVisible: MutableState<Boolean>,it:Boolean) { isEditDialogVisible.value=it }

private fun PlaylistDetailScreenLambda25(isArtistEditDialogVisible: MutableState<Boolean>) = isArtistEditDialogVisible.value

private fun PlaylistDetailScreenLambda26(isArtistEditDialogVisible: MutableState<Boolean>,it:Boolean) { isArtistEditDialogVisible.value=it }

private fun PlaylistDetailScreenLambda28(isSortDialogVisible: MutableState<Boolean>) = isSortDialogVisible.value

private fun PlaylistDetailScreenLambda29(isSortDialogVisible: MutableState<Boolean>,it:Boolean) { isSortDialogVisible.value=it }

/**
 * Dismissing only hides the dialog and leaves the repository unchanged.
 */
private fun PlaylistDetailScreenLambda46Lambda45(isEditDialogVisible: MutableState<Boolean>) { PlaylistDetailScreenLambda23(isEditDialogVisible,false) }

/**
 * Saves the edits, then bumps refreshTrigger by one so that anything keyed on it reloads the
 * playlist, for example 4 becomes 5.
 */
private fun PlaylistDetailScreenLambda48Lambda47(
    updatedPlaylist: Playlist,
    refreshTrigger: MutableIntState,
    newTitle: String,
    newDesc: String,
    newCover: String
) { MusicRepository.updatePlaylist(updatedPlaylist.id, newTitle, newDesc, newCover); PlaylistDetailScreenLambda13(refreshTrigger,PlaylistDetailScreenLambda12(refreshTrigger)+1) }

/**
 * Dismissing only hides the artist dialog and leaves the repository unchanged.
 */
private fun PlaylistDetailScreenLambda50Lambda49(isArtistEditDialogVisible: MutableState<Boolean>) { PlaylistDetailScreenLambda26(isArtistEditDialogVisible,false) }

// The artist page id is "artist_" plus the new name with unsafe characters replaced by '_'
private fun PlaylistDetailScreenLambda52Lambda51(
    updatedPlaylist: Playlist,
    activePlaylistId: MutableState<String>,
    refreshTrigger: MutableIntState,
    isArtistEditDialogVisible: MutableState<Boolean>,
    newName: String,
    newImageUrl: String
) { MusicRepository.updateArtistDetails(updatedPlaylist.title, newName, newImageUrl); val newId="artist_"+newName.replace(Regex("[^a-zA-Z0-9_-]"),"_"); PlaylistDetailScreenLambda10(activePlaylistId,newId); PlaylistDetailScreenLambda13(refreshTrigger,PlaylistDetailScreenLambda12(refreshTrigger)+1); PlaylistDetailScreenLambda26(isArtistEditDialogVisible,false) }

/**
 * Hides the artist dialog before navigating back, so that it is not still showing if the screen is
 * shown again.
 */
private fun PlaylistDetailScreenLambda54Lambda53(onBackClick: Function0<Unit>,isArtistEditDialogVisible: MutableState<Boolean>) { PlaylistDetailScreenLambda26(isArtistEditDialogVisible,false); onBackClick() }

/**
 * Supplies a fresh LazyListState that starts scrolled to the top.
 */
private fun PlaylistDetailScreenLambda56Lambda55() = LazyListState()

/**
 * Builds the list in a fixed order: the header always comes first, then an empty-artist
 * placeholder only when an artist page has no songs, then one row per song, then the load-more row
 * only when canShowExpandArrow. Song keys must be unique within the list, because Compose rejects
 * duplicate keys. trackIndex comes from indexOf, so each row scans the list. On artist pages, an
 * authenticated account with a cloudId or a liked song shows REMOVE, an authenticated account
 * otherwise shows HEART, and anything else shows ADD. Other pages always show REMOVE. Swiping
 * toggles the like on artist pages and removes the song everywhere else. Autoplay setup reads
 * songsState at the moment of launch, not the filtered display list.
 */
private fun LazyListScope.PlaylistDetailScreenLambda116Lambda115(
    isArtistPage: Boolean,
    displayPlaylistSongs: List<Song>,
    canShowExpandArrow: Boolean,
    updatedPlaylist: Playlist,
    onBackClick: Function0<Unit>,
    isEditable: Boolean,
    isArtistEditDialogVisible: MutableState<Boolean>,
    isEditDialogVisible: MutableState<Boolean>,
    context: Context,
    isPlaylistActive: Boolean,
    playbackState: State<PlaybackState>,
    isSortDialogVisible: MutableState<Boolean>,
    isPlaylistPlaying: Boolean,
    isPopularArtistPage: Boolean,
    isSuggestedMix: Boolean,
    isMadeForYouOrPopularArtist: Boolean,
    onSongSelect: Function2<Song, List<Song>, Unit>,
    songsState: State<List<Song>>,
    coroutineScope: CoroutineScope
) { item { PlaylistDetailScreenLambda116Lambda115Lambda90(updatedPlaylist,onBackClick,isEditable,isArtistPage,isArtistEditDialogVisible,isEditDialogVisible,displayPlaylistSongs,context,isPlaylistActive,playbackState,isSortDialogVisible,isPlaylistPlaying,this@item) }; if(isArtistPage && displayPlaylistSongs.isEmpty()){ item { PlaylistDetailScreenLambda116Lambda115Lambda93(updatedPlaylist,onBackClick,this@item) } }; items(displayPlaylistSongs, key = { song -> PlaylistDetailScreenLambda116Lambda115Lambda94(song) }) { song -> val trackIndex = displayPlaylistSongs.indexOf(song); val isCurrentlyPlayingThisSong = LocalActiveSongId.current == song.id; val itemScope = rememberCoroutineScope(); Box(modifier = Modifier.fillMaxWidth()) { val actionIconType = if (isArtistPage) { when { CloudAccountManager.isAuthenticated(context) && song.cloudId != null -> PlaylistAction.REMOVE; song.isLiked -> PlaylistAction.REMOVE; CloudAccountManager.isAuthenticated(context) -> PlaylistAction.HEART; else -> PlaylistAction.ADD } } else { PlaylistAction.REMOVE }; SwipeableMusicItem(song = song, isPlayingTheme = isCurrentlyPlayingThisSong, showNumbering = isPopularArtistPage || isSuggestedMix, trackNumber = trackIndex + 1, actionIcon = actionIconType, onClick = { onSongSelect(song, displayPlaylistSongs) }, onActionClick = { if (actionIconType == PlaylistAction.HEART) { MusicRepository.toggleLike(song.id) } else { MusicRepository.removeFromPlaylist(updatedPlaylist.id, song.id, isCustom = isMadeForYouOrPopularArtist, isArtist = isArtistPage) } }, onNext = { itemScope.launch { AutoplayManager.setAutoplaySource(context, updatedPlaylist, songsState.value) } }, onSwiped = { if (isArtistPage) { MusicRepository.toggleLike(song.id) } else { MusicRepository.removeFromPlaylist(updatedPlaylist.id, song.id, isCustom = isMadeForYouOrPopularArtist, isArtist = isArtistPage) } }) } }; if (canShowExpandArrow) { item(key = "load_more_artist_songs") { PlaylistDetailScreenLambda116Lambda115Lambda114(coroutineScope,displayPlaylistSongs,updatedPlaylist,isPopularArtistPage,context,this@item) } } }
