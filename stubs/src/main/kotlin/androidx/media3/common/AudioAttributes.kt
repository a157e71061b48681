/*
 * Stands in for media3's AudioAttributes (Google's Maven is not reachable here): what the audio is for, as the player
 * is told it.
 */
package androidx.media3.common

class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0

        fun setUsage(usage: Int): Builder = apply { this.usage = usage }
        fun setContentType(contentType: Int): Builder = apply { this.contentType = contentType }
        fun build(): AudioAttributes = AudioAttributes(usage, contentType)
    }
}
