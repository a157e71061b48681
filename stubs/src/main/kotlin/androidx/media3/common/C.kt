/*
 * Stands in for media3's C (Google's Maven is not reachable here): the constants the app and the player stand-in use.
 */
package androidx.media3.common

object C {
    const val TIME_UNSET: Long = Long.MIN_VALUE + 1
    const val USAGE_MEDIA: Int = android.media.AudioAttributes.USAGE_MEDIA
    const val AUDIO_CONTENT_TYPE_MUSIC: Int = android.media.AudioAttributes.CONTENT_TYPE_MUSIC
}
