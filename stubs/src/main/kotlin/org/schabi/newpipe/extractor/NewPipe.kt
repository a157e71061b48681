/*
 * Stands in for NewPipe Extractor (org.schabi.newpipe.extractor), which no registry here serves: only the members
 * that the two programs call. StreamInfo.getInfo fetches the watch page through the program's own Downloader (given
 * to NewPipe.init) and reads the audio streams from the page's player response.
 */
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    private var downloader: Downloader? = null

    @JvmStatic
    fun init(downloader: Downloader) {
        // Only stores the downloader; NewPipe Extractor's init also sets the default localization
        // and content country.
        this.downloader = downloader
    }

    @JvmStatic
    fun getDownloader(): Downloader? = downloader
}
