/*
 * Stands in for media3's MediaItem (Google's Maven is not reachable here): the item a player or transformer is given.
 */
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(
    val mediaId: String,
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata
) {
    class LocalConfiguration internal constructor(val uri: Uri)

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var mediaMetadata = MediaMetadata.Builder().build()

        fun setMediaId(mediaId: String): Builder = apply { this.mediaId = mediaId }
        fun setUri(uri: Uri?): Builder = apply { this.uri = uri }
        fun setMediaMetadata(mediaMetadata: MediaMetadata): Builder = apply { this.mediaMetadata = mediaMetadata }
        fun build(): MediaItem = MediaItem(mediaId, uri?.let { LocalConfiguration(it) }, mediaMetadata)
    }

    companion object {
        fun fromUri(uri: Uri): MediaItem = Builder().setUri(uri).build()
    }
}
