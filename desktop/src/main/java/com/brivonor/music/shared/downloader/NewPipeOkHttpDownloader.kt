/*
 * Sends NewPipeExtractor's HTTP requests through one shared OkHttp client and converts the replies
 * back into the extractor's Response type. The client is built on first access to instance, with
 * 20-second connect and 30-second read timeouts. Every call to execute blocks the calling thread
 * until the reply arrives.
 */
package com.brivonor.music.shared.downloader

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException

/**
 * OkHttp implementation of NewPipeExtractor's Downloader.
 */
class NewPipeOkHttpDownloader private constructor(
    private val client: OkHttpClient
) : Downloader() {

    companion object {
        const val USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:128.0) Gecko/20100101 Firefox/128.0"

        // Lazy init so we don't create the client until first use
        val instance: NewPipeOkHttpDownloader by lazy {
            val builder = OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)

            NewPipeOkHttpDownloader(builder.build())
        }
    }

    override fun execute(request: Request): Response {
        val httpMethod = request.httpMethod()
        val url = request.url()
        val headers = request.headers()
        val dataToSend = request.dataToSend()

        val requestBody = dataToSend?.toRequestBody()

        val requestBuilder = okhttp3.Request.Builder()
            .url(url)
            .method(httpMethod, requestBody)

        // Set default User-Agent; request headers below may replace it
        requestBuilder.header("User-Agent", USER_AGENT)

        // Apply custom headers
        for ((headerName, headerValues) in headers) {
            // Clearing the name first lets a request header replace the default User-Agent instead
            // of adding a second value. Each value listed for that name is then added back.
            requestBuilder.removeHeader(headerName)
            for (headerValue in headerValues) {
                requestBuilder.addHeader(headerName, headerValue)
            }
        }

        val response = client.newCall(requestBuilder.build()).execute()

        // use closes the OkHttp response once the body has been read into a string, and also when
        // the 429 exception is thrown. A 429 reply therefore never reaches the extractor as a
        // Response.
        return response.use { resp ->
            if (resp.code == 429) {
                throw ReCaptchaException("YouTube rate-limited this IP (HTTP 429)", url)
            }
            Response(
                resp.code,
                resp.message,
                resp.headers.toMultimap(),
                resp.body?.string(),
                resp.request.url.toString()
            )
        }
    }
}
