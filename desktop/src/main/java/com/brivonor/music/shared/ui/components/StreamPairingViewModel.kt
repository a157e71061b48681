/*
 * Holds the track waiting to be fetched and whether the browser is shown, as read-only state
 * flows; initiateDownload fills both and dismissBrowser clears both.
 */
package com.brivonor.music.shared.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class StreamPairingViewModel {
    private val _pendingTrack = MutableStateFlow<TrackMetadata?>(null)
    val pendingTrack: StateFlow<TrackMetadata?> = _pendingTrack.asStateFlow()

    private val _isBrowserVisible = MutableStateFlow(false)
    val isBrowserVisible: StateFlow<Boolean> = _isBrowserVisible.asStateFlow()

    fun initiateDownload(metadata: TrackMetadata) {
        // Enforce high-quality artwork
        val highResMetadata = metadata.copy(
            artworkUrl = metadata.highResArtworkUrl
        )
        // The track is stored before the browser is made visible, so a reader reacting to
        // visibility already finds the upgraded artwork.
        _pendingTrack.value = highResMetadata
        _isBrowserVisible.value = true
    }

    fun dismissBrowser() {
        _isBrowserVisible.value = false
        _pendingTrack.value = null
    }
}
