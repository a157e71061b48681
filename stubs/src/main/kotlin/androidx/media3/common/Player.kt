/*
 * Stands in for media3's Player (Google's Maven is not reachable here): the playback states and the listener that
 * a player tells of its changes.
 */
package androidx.media3.common

interface Player {
    interface Listener {
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onAudioSessionIdChanged(audioSessionId: Int) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
