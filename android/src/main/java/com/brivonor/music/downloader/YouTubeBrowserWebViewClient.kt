/*
 * Keeps two Compose states in step with a WebView: a loading flag, and a canonical watch URL
 * rebuilt from whatever URL the view reports. All three callbacks derive that URL the same way, so
 * a page with no extractable id resets it to null. Cookies are flushed after page finish and after
 * history updates.
 */
package com.brivonor.music.downloader

import android.graphics.Bitmap
import android.util.Log
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

internal class YouTubeBrowserWebViewClient(
    private val isLoadingPage: MutableState<Boolean>,
    private val currentVideoUrl: MutableState<String?>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        isLoadingPage.value = true
        // Prefers the view's current URL over the callback argument, and falls back to an empty
        // string so extraction never receives null.
        val rawUrl = view?.url ?: url ?: ""
        val normalizedId = extractVideoId(rawUrl)
        currentVideoUrl.value = normalizedId?.let { "https://www.youtube.com/watch?v=$it" }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        isLoadingPage.value = false
        val rawUrl = view?.url ?: url ?: ""
        val normalizedId = extractVideoId(rawUrl)
        currentVideoUrl.value = normalizedId?.let { "https://www.youtube.com/watch?v=$it" }
        // Writes in-memory cookies to persistent storage.
        CookieManager.getInstance().flush()

        // Dismiss the YouTube "Before you continue / Tout accepter" consent dialog if present.
        val jsDismissConsent = """
            (function() {
                try {
                    var btn = document.querySelector('button[aria-label*="Accept"], button[aria-label*="Tout accepter"], button[aria-label*="I agree"], button[aria-label*="Accepter"]');
                    if (btn) { btn.click(); }
                    var dialog = document.querySelector('ytd-consent-bump-v2-renderer, ytm-consent-bump-v2-renderer');
                    if (dialog) { dialog.style.display = 'none'; }
                } catch(e) {}
            })();
        """.trimIndent()
        // The result callback is null because the script returns nothing and swallows its own
        // errors.
        view?.evaluateJavascript(jsDismissConsent, null)
    }

    /**
     * Called whenever the WebView's URL changes, including SPA navigation
     * via history.pushState, which does not fire onPageStarted / onPageFinished.
     */
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        val rawUrl = view?.url ?: url ?: ""
        val normalizedId = extractVideoId(rawUrl)
        currentVideoUrl.value = normalizedId?.let { "https://www.youtube.com/watch?v=$it" }
        CookieManager.getInstance().flush()
        Log.d("DownloadFlow", "SPA URL Updated: $url | Normalized: ${currentVideoUrl.value}")
    }
}
