/*
 * Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves: only the members
 * that the two programs call. StreamInfo.getInfo fetches the watch page through the program's own Downloader (given
 * to NewPipe.init) and reads the audio streams from the page's player response.
 */
package org.schabi.newpipe.extractor.stream

/** How a stream is delivered: a plain URL fetched over HTTP, ranges allowed. */
enum class DeliveryMethod {
    PROGRESSIVE_HTTP
}
