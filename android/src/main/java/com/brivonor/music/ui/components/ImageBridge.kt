/*
 * Receives image URLs from page JavaScript and writes them into shared Compose state. A single
 * tapped image becomes the candidate. A batch of page images is filtered into the grid list, and
 * the grid sheet is then opened.
 */
package com.brivonor.music.ui.components

class ImageBridge(
    private val candidateImageUrl: androidx.compose.runtime.MutableState<String?>,
    private val extractedPageImages: androidx.compose.runtime.MutableState<List<String>>,
    private val showGridSheet: androidx.compose.runtime.MutableState<Boolean>
) {
        @android.webkit.JavascriptInterface
        fun onImageTapped(url: String?) {
            // Null, blank or SVG data-URI taps are ignored, so the previous candidate stays
            // selected.
            if (!url.isNullOrBlank() && !url.startsWith("data:image/svg")) {
                candidateImageUrl.value = url
            }
        }
        @android.webkit.JavascriptInterface
        fun receivePageImages(urlsJson: String?) {
            if (!urlsJson.isNullOrBlank()) {
                // The page sends its image URLs joined by "|||"; keep real images and drop Google UI sprites
                val urls = urlsJson.split("|||")
                    .map { it.trim() }
                    .filter { it.isNotBlank() && (it.startsWith("http") || it.startsWith("data:image/")) }
                    .filter { !it.contains("googlelogo") && !it.contains("cleardot") }
                    .distinct()
                extractedPageImages.value = urls
                showGridSheet.value = true
            }
        }
    }
