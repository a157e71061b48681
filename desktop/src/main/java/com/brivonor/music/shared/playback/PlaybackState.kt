/*
 * Holds one immutable snapshot of the player; since every field is a val, any change yields a new
 * copy instead of editing this one.
 */
package com.brivonor.music.shared.playback

import com.brivonor.music.shared.data.model.Song

/**
 * Defaults describe an idle player: no song, paused, zero position, normal speed, and an empty
 * queue whose index of -1 points at no element.
 */
data class PlaybackState(
    val currentSong: Song? = null,
    val currentSourceTitle: String? = null,
    val currentSourceType: String? = null,
    val currentPlaylistId: String? = null,
    val isPlaying: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val isShuffleOn: Boolean = false,
    val isRepeatOn: Boolean = false,
    val playbackSpeed: Float = 1.0f,
    val queue: List<Song> = emptyList(),
    val queueIndex: Int = -1
)
