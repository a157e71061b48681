package com.brivonor.music.shared.downloader

/**
 * Audio quality presets for downloaded files.
 */
enum class AudioQuality(
    val label: String,
    /** Target max bitrate */
    val targetKbps: Int,
    /** Output file extension without leading dot */
    val extension: String = "m4a",
    /** If set, the audio is transcoded to this bitrate (e.g. "320k"). */
    val encodeBitrate: String? = null,
    /** FFmpeg codec for transcoding (e.g. "libmp3lame" for MP3, "aac" for M4A) */
    val ffmpegCodec: String? = null,
) {
    /**
     * Int.MAX_VALUE places no upper limit on the target bitrate.
     */
    BEST("Best available (M4A AAC, up to 256 kbps)", Int.MAX_VALUE),
    STANDARD("Standard (M4A AAC ~128 kbps)", 128_000),
    /**
     * A target of 0 is below any positive bitrate.
     */
    DATA_SAVER("Data saver (M4A AAC ~48 kbps)", 0),
    /**
     * The two 320k entries are the only ones setting encodeBitrate and ffmpegCodec, so they alone
     * report needsTranscode.
     */
    MP3_320K("320 kbps MP3 (re-encoded, max compatibility)", Int.MAX_VALUE, "mp3", "320k", "libmp3lame"),
    M4A_320K("320 kbps M4A AAC (re-encoded)", Int.MAX_VALUE, "m4a", "320k", "aac");

    /**
     * Depends only on encodeBitrate; ffmpegCodec is not checked.
     */
    val needsTranscode: Boolean get() = encodeBitrate != null
}
