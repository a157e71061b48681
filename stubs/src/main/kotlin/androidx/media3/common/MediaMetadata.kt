/*
 * Stands in for media3's MediaMetadata (Google's Maven is not reachable here): what is shown of a media item.
 */
package androidx.media3.common

import android.net.Uri

/**
 * Two instances built with the same values are not equal in this stub, which keeps identity
 * equality, unlike media3, which compares the fields.
 */
class MediaMetadata private constructor(
    val title: CharSequence?,
    val displayTitle: CharSequence?,
    val artist: CharSequence?,
    val albumTitle: CharSequence?,
    val isPlayable: Boolean?,
    val artworkUri: Uri?
) {
    class Builder {
        private var title: CharSequence? = null
        private var displayTitle: CharSequence? = null
        private var artist: CharSequence? = null
        private var albumTitle: CharSequence? = null
        private var isPlayable: Boolean? = null
        private var artworkUri: Uri? = null

        fun setTitle(title: CharSequence?): Builder = apply { this.title = title }
        fun setDisplayTitle(displayTitle: CharSequence?): Builder = apply { this.displayTitle = displayTitle }
        fun setArtist(artist: CharSequence?): Builder = apply { this.artist = artist }
        fun setAlbumTitle(albumTitle: CharSequence?): Builder = apply { this.albumTitle = albumTitle }
        fun setIsPlayable(isPlayable: Boolean?): Builder = apply { this.isPlayable = isPlayable }
        fun setArtworkUri(artworkUri: Uri?): Builder = apply { this.artworkUri = artworkUri }
        fun build(): MediaMetadata = MediaMetadata(title, displayTitle, artist, albumTitle, isPlayable, artworkUri)
    }
}
