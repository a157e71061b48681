/*
 * Tracks page navigation for a WebView by writing a loading flag and the current URL into shared
 * Compose state. When a page finishes, it injects a click script that reports tapped image sources
 * to the JavaScript bridge named AndroidImageBridge. Its onImageTapped method is the ImageBridge
 * entry point.
 */
package com.brivonor.music.ui.components

class PageLoadClient(
        private val isLoadingPage: androidx.compose.runtime.MutableState<Boolean>,
        private val currentUrl: androidx.compose.runtime.MutableState<String>
    ) : android.webkit.WebViewClient() {
        override fun onPageStarted(
            view: android.webkit.WebView?,
            url: String?,
            favicon: android.graphics.Bitmap?
        ) {
            super.onPageStarted(view, url, favicon)
            isLoadingPage.value = true
            // Both start and finish write currentUrl when given one, so it holds the URL of the
            // latest reported navigation event.
            if (url != null) currentUrl.value = url
        }
        override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
            super.onPageFinished(view, url)
            isLoadingPage.value = false
            if (url != null) currentUrl.value = url
            
            // Inject a capturing click listener to catch the exact `src` URL rendered in the DOM
            val jsClickInjector = """
                (function() {
                    if (window.imageClickAttached) return;
                    window.imageClickAttached = true;
                    document.addEventListener('click', function(e) {
                        var el = e.target;
                        while (el && el.tagName !== 'IMG') {
                            el = el.parentElement;
                        }
                        if (el && el.src) {
                            window.AndroidImageBridge.onImageTapped(el.src);
                        }
                    }, true);
                })();
            """.trimIndent()

            // The window.imageClickAttached guard stops a second listener being added if
            // onPageFinished fires again on the same document. The listener registers in the
            // capture phase and climbs from the clicked element through its ancestors until it
            // meets an IMG, then sends that element's rendered src.
            view?.evaluateJavascript(jsClickInjector, null)
        }
    }
