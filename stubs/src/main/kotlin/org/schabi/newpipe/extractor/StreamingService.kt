/*
 * Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves: only the members
 * that the two programs call. StreamInfo.getInfo fetches the watch page through the program's own Downloader (given
 * to NewPipe.init) and reads the audio streams from the page's player response.
 */
package org.schabi.newpipe.extractor

/** A site that streams can be extracted from. */
open class StreamingService(val name: String)
