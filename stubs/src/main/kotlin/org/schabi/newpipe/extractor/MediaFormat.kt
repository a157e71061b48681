/*
 * Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves: only the members
 * that the two programs call. StreamInfo.getInfo fetches the watch page through the program's own Downloader (given
 * to NewPipe.init) and reads the audio streams from the page's player response.
 */
package org.schabi.newpipe.extractor

/** The container formats of the streams read from a watch page, by MIME type. */
enum class MediaFormat(val mimeType: String) {
    /**
     * Only M4A exists here; NewPipe Extractor's MediaFormat also lists WebM, MP3, Opus and other
     * formats.
     */
    M4A("audio/mp4")
}
