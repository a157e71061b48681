package com.brivonor.music.shared.downloader

import java.io.File

/**
 * Extracted audio file together with its duration.
 */
data class ExtractedAudio(
    val file: File,
    val durationMs: Long,
)
