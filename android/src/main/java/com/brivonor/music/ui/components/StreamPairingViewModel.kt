/*
 * Holds the track waiting to be downloaded and whether the browser is visible, exposed as
 * read-only flows; initiateDownload sets both, and dismissBrowser clears both.
 */
package com.brivonor.music.ui.components

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StreamPairingViewModel : ViewModel() {

    private val _pendingTrack = MutableStateFlow<TrackMetadata?>(null)
    val pendingTrack: StateFlow<TrackMetadata?> = _pendingTrack.asStateFlow()

    private val _isBrowserVisible = MutableStateFlow(false)
    val isBrowserVisible: StateFlow<Boolean> = _isBrowserVisible.asStateFlow()

    fun initiateDownload(metadata: TrackMetadata) {
        // The copy's artworkUrl becomes the high-res form, so pendingTrack carries the larger
        // artwork URL whenever the size token is present.
        val highResMetadata = metadata.copy(artworkUrl = metadata.highResArtworkUrl)
        _pendingTrack.value = highResMetadata
        _isBrowserVisible.value = true
    }

    fun dismissBrowser() {
        _isBrowserVisible.value = false
        _pendingTrack.value = null
    }
}
