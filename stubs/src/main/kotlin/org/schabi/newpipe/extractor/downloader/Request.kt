/*
 * Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves: only the members
 * that the two programs call. StreamInfo.getInfo fetches the watch page through the program's own Downloader (given
 * to NewPipe.init) and reads the audio streams from the page's player response.
 */
package org.schabi.newpipe.extractor.downloader

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?
) {
    fun httpMethod(): String = httpMethod
    fun url(): String = url
    fun headers(): Map<String, List<String>> = headers
    fun dataToSend(): ByteArray? = dataToSend
}
