/*
 * Stands in for media3's DefaultDataSource (Google's Maven is not reachable here): local files directly, http(s)
 * through the upstream factory, and any other Uri (content:, android.resource:) through the context's
 * ContentResolver.
 */
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream

class DefaultDataSource private constructor(
    private val context: Context,
    private val upstream: DataSource
) : DataSource {

    /**
     * Every scheme but file and http(s) goes to the ContentResolver; media3 handles asset, data,
     * rtmp, udp and raw resource Uris itself.
     */
    override fun open(uri: Uri): InputStream = when (uri.scheme?.lowercase()) {
        null, "file" -> FileInputStream(File(uri.path ?: throw FileNotFoundException(uri.toString())))
        "http", "https" -> upstream.open(uri)
        else -> context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
    }

    class Factory(
        private val context: Context,
        private val upstreamFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = DefaultDataSource(context, upstreamFactory.createDataSource())
    }
}
