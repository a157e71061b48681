/*
 * Stands in for media3's DataSource (Google's Maven is not reachable here): reads the bytes behind a media Uri.
 */
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException
import java.io.InputStream

/**
 * media3's open takes a DataSpec and returns a length, not a stream.
 */
interface DataSource {
    /** The bytes at [uri]; a missing file throws FileNotFoundException, an HTTP error status [BadHttpStatusException]. */
    fun open(uri: Uri): InputStream

    interface Factory {
        fun createDataSource(): DataSource
    }
}

internal class BadHttpStatusException(val responseCode: Int, uri: Uri) : IOException("Response code: $responseCode for $uri")
