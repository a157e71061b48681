/*
 * Mirrors WebView load progress into a shared flag: any value below 100 (e.g. 42) reads as
 * loading, and 100 clears it.
 */
package com.brivonor.music.ui.components

class LoadProgressClient(
        private val isLoadingPage: androidx.compose.runtime.MutableState<Boolean>
    ) : android.webkit.WebChromeClient() {
        override fun onProgressChanged(
            view: android.webkit.WebView?,
            newProgress: Int
        ) {
            super.onProgressChanged(view, newProgress)
            isLoadingPage.value = newProgress < 100
        }
    }
