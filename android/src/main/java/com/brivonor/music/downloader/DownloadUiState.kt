/*
 * Models each state the download screen can show as a sealed hierarchy, so a `when` over it must
 * handle every case, with each state carrying only the data it needs.
 */
package com.brivonor.music.downloader

import java.io.File

sealed class DownloadUiState {
    object Idle : DownloadUiState()
    data class Downloading(val progress: Float, val statusText: String) : DownloadUiState()
    object Tagging : DownloadUiState()
    data class Completed(val outputFile: File) : DownloadUiState()
    data class Error(val message: String) : DownloadUiState()
    data class SelectingVideo(val track: PendingTrackMetadata) : DownloadUiState()
    data class SelectingQuality(
        val track: PendingTrackMetadata,
        val videoUrl: String,
    ) : DownloadUiState()
}
