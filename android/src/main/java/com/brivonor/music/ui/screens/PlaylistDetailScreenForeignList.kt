/*
 * Fills the lazy list of a playlist detail screen with a header row, an empty-state row for an
 * artist page with no songs, one swipeable row per song and, when allowed, a load-more row. Each
 * song row picks its action icon and decides what a tap, the action button, a swipe and "next" do.
 * Likes and removals go to MusicRepository, and autoplay sources go to AutoplayManager.
 */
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
 * Items are added in a fixed order, so the header stays first and the load-more row last. A row's
 * number is indexOf plus one, so the third song shows 3, and a repeated song shows its first
 * copy's number; numbers appear only on a popular artist page or suggested mix. On an artist page
 * the icon is REMOVE for a signed-in cloud song or a liked song, HEART for other songs when signed
 * in, and ADD otherwise; other pages always use REMOVE. The action button likes on HEART and
 * removes otherwise, while a swipe likes on artist pages and removes elsewhere.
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
