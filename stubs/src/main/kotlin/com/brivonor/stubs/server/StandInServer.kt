/*
 * Stands in for the online services that both programs call by name: itunes.apple.com (search, artwork, previews),
 * rss.applemarketingtools.com (most-played charts), www.youtube.com / m.youtube.com (results page, watch page, audio
 * streams), www.googleapis.com (Drive v3) and images.unsplash.com (category pictures). One HTTPS server on
 * 127.0.0.1:443 answers for all of them, chosen by the Host header; stubs/hosts points those names here and
 * stubs/truststore.p12 makes the JVM trust its certificate. Every answer is computed from the request and the catalog.
 */
package com.brivonor.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StandInServer {

    /** Set in the JVM's system properties once a server listens, so every class loader (Robolectric's too) sees it. */
    private const val STARTED_PROPERTY = "brivonor.standin.server"
    private const val PASSWORD = "standin"

    private val catalog by lazy { Catalog.load() }
    private val apple by lazy { AppleServices(catalog) }
    private val youtube by lazy { YouTubeService(catalog) }
    private val drive by lazy { DriveService() }
    private val images by lazy { ImageService() }

    /**
     * Starts the server in this JVM on a daemon thread unless one already runs here, or another process (the
     * README's command, .ci/run) already listens on the port. Safe to call from every test class. In the Android
     * module, call it inside a Robolectric test, so that the server takes Robolectric's TLS provider as the clients do.
     */
    @JvmStatic
    fun startOnce() {
        // The system properties object is one for the whole JVM, unlike this class under Robolectric's class loaders.
        synchronized(System.getProperties()) {
            if (System.getProperty(STARTED_PROPERTY) != null) return
            try {
                start(port())
            } catch (e: BindException) {
                // The port is taken: a stand-in server started outside this JVM answers instead.
            }
            System.setProperty(STARTED_PROPERTY, "127.0.0.1:${port()}")
        }
    }

    /** Listens on 127.0.0.1 at [port] with daemon threads and returns the running server. */
    fun start(port: Int): HttpsServer {
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 64)
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.createContext("/") { exchange -> handle(exchange) }
        server.executor = Executors.newCachedThreadPool { task ->
            Thread(task, "stand-in-server").apply { isDaemon = true }
        }
        server.start()
        return server
    }

    private fun port(): Int = System.getProperty("brivonor.standin.port")?.toIntOrNull() ?: 443

    private fun sslContext(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        StandInServer::class.java.getResourceAsStream("server.p12")!!.use { keyStore.load(it, PASSWORD.toCharArray()) }
        // The JVM's first TLS provider. Under Robolectric that is Conscrypt, whose key exchange the JDK's own TLS can't
        // use, so there the server must be started inside a Robolectric test.
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(keyStore, PASSWORD.toCharArray())
        }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val request = StandInRequest(exchange)
            when (request.host) {
                "itunes.apple.com" -> apple.handleItunes(request)
                "rss.applemarketingtools.com" -> apple.handleCharts(request)
                "www.youtube.com", "youtube.com", "m.youtube.com" -> youtube.handle(request)
                "www.googleapis.com" -> drive.handle(request)
                "images.unsplash.com" -> images.handleUnsplash(request)
                else -> request.respond(404, "text/plain", "No such host here: ${request.host}".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runCatching { exchange.sendResponseHeaders(500, -1) }
        } finally {
            exchange.close()
        }
    }

    /** Runs the server in the foreground: `java -cp <stubs jar and its dependencies> com.brivonor.stubs.server.StandInServer`. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(port())
        println("Stand-in server listening on https://127.0.0.1:${port()}")
        Thread.currentThread().join()
    }
}

/** One request as the handlers read it, and the ways they answer. */
internal class StandInRequest(val exchange: HttpExchange) {
    val host: String = (exchange.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()

    /** The method, or the one that a client which can't send PATCH names in X-HTTP-Method-Override. */
    val method: String = (exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod).uppercase()

    val path: String = exchange.requestURI.path

    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The request body, unzipped when the client sent it gzip-encoded. */
    fun body(): ByteArray {
        val raw = exchange.requestBody.readBytes()
        return if (header("Content-Encoding").equals("gzip", ignoreCase = true)) {
            GZIPInputStream(ByteArrayInputStream(raw)).readBytes()
        } else raw
    }

    fun respond(status: Int, contentType: String?, body: ByteArray, headers: Map<String, String> = emptyMap()) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        if (method == "HEAD" || status == 204 || status == 304) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    fun respondJson(status: Int, json: String) = respond(status, "application/json; charset=UTF-8", json.toByteArray())

    /** Answers with [bytes], or with the part that a `Range: bytes=a-b` header asks for (206), as media servers do. */
    fun respondMedia(contentType: String, bytes: ByteArray) {
        val total = bytes.size.toLong()
        // Only a single byte range is honoured. A header that lists several ranges, or uses
        // another unit, is ignored, and the whole body comes back as 200 rather than as a
        // multipart answer.
        val range = header("Range")?.trim()?.takeIf { it.startsWith("bytes=") && !it.contains(',') }
        val headers = mutableMapOf("Accept-Ranges" to "bytes")
        if (range == null) {
            respond(200, contentType, bytes, headers)
            return
        }
        val spec = range.removePrefix("bytes=")
        val first = spec.substringBefore('-').trim()
        val last = spec.substringAfter('-').trim()
        val (start, end) = if (first.isEmpty()) {
            // bytes=-n: the last n bytes.
            val n = last.toLongOrNull() ?: 0L
            (total - n).coerceAtLeast(0L) to total - 1
        } else {
            val s = first.toLongOrNull() ?: -1L
            s to (last.toLongOrNull()?.coerceAtMost(total - 1) ?: (total - 1))
        }
        if (start < 0 || start >= total || end < start) {
            headers["Content-Range"] = "bytes */$total"
            respond(416, contentType, ByteArray(0), headers)
            return
        }
        headers["Content-Range"] = "bytes $start-$end/$total"
        respond(206, contentType, bytes.copyOfRange(start.toInt(), end.toInt() + 1), headers)
    }
}
