/*
 * Stands in for media3's MediaSource factories (Google's Maven is not reachable here): where a player reads its
 * items from.
 */
package androidx.media3.exoplayer.source

import androidx.media3.datasource.DataSource

interface MediaSource {
    /**
     * Has no members in this stub, unlike media3's MediaSource.Factory, which creates media
     * sources.
     */
    interface Factory
}

class DefaultMediaSourceFactory(internal val dataSourceFactory: DataSource.Factory) : MediaSource.Factory
