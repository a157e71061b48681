/*
 * Stands in for media3's PlaybackParameters (Google's Maven is not reachable here): the playback speed.
 */
package androidx.media3.common

/**
 * There is no check here, while media3 requires a speed above zero.
 */
class PlaybackParameters(val speed: Float)
