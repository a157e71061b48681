/*
 * Reports whether a WebView page is still loading: the flag is true while load progress is below
 * 100.
 */
package com.brivonor.music.downloader

import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.runtime.MutableState

internal class YouTubeBrowserChromeClient(
    private val isLoadingPage: MutableState<Boolean>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        isLoadingPage.value = newProgress < 100
    }
}
