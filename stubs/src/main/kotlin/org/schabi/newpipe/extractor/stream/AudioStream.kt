/*
 * Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves: only the members
 * that the two programs call. StreamInfo.getInfo fetches the watch page through the program's own Downloader (given
 * to NewPipe.init) and reads the audio streams from the page's player response.
 */
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.MediaFormat

/** One audio stream of a video; [averageBitrate] is in kbps, [content] is its URL when [isUrl]. */
class AudioStream(
    val itag: Int,
    val content: String,
    val isUrl: Boolean,
    val format: MediaFormat?,
    val deliveryMethod: DeliveryMethod,
    val averageBitrate: Int,
    val audioTrackType: AudioTrackType?
)
