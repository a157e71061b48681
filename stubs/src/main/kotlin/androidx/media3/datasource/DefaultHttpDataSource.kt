/*
 * Stands in for media3's DefaultHttpDataSource (Google's Maven is not reachable here): fetches http(s) media with the
 * user agent, timeouts and redirect rule it was given.
 */
package androidx.media3.datasource

import android.net.Uri
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DefaultHttpDataSource private constructor(private val factory: Factory) : DataSource {

    override fun open(uri: Uri): InputStream {
        var url = URL(uri.toString())
        var redirects = 0
        while (true) {
            val connection = url.openConnection() as HttpURLConnection
            factory.userAgent?.let { connection.setRequestProperty("User-Agent", it) }
            connection.connectTimeout = factory.connectTimeoutMs
            connection.readTimeout = factory.readTimeoutMs
            connection.instanceFollowRedirects = true
            val code = connection.responseCode
            val location = connection.getHeaderField("Location")
            // HttpURLConnection follows redirects within one protocol only; one across http and https is followed
            // here when the factory allows it.
            if (code in 300..399 && location != null && factory.allowCrossProtocolRedirects && redirects++ < MAX_REDIRECTS) {
                connection.disconnect()
                url = URL(url, location)
                continue
            }
            if (code !in 200..299) {
                connection.disconnect()
                // This stub throws BadHttpStatusException for a status outside 2xx, where media3
                // throws HttpDataSource.InvalidResponseCodeException.
                throw BadHttpStatusException(code, uri)
            }
            return connection.inputStream
        }
    }

    class Factory : DataSource.Factory {
        internal var userAgent: String? = null
        internal var allowCrossProtocolRedirects = false
        internal var connectTimeoutMs = DEFAULT_TIMEOUT_MS
        internal var readTimeoutMs = DEFAULT_TIMEOUT_MS

        fun setUserAgent(userAgent: String?): Factory = apply { this.userAgent = userAgent }
        fun setAllowCrossProtocolRedirects(allow: Boolean): Factory = apply { allowCrossProtocolRedirects = allow }
        fun setConnectTimeoutMs(connectTimeoutMs: Int): Factory = apply { this.connectTimeoutMs = connectTimeoutMs }
        fun setReadTimeoutMs(readTimeoutMs: Int): Factory = apply { this.readTimeoutMs = readTimeoutMs }

        override fun createDataSource(): DataSource = DefaultHttpDataSource(this)
    }

    private companion object {
        const val DEFAULT_TIMEOUT_MS = 8_000
        const val MAX_REDIRECTS = 20
    }
}
