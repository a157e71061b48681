/*
 * Provides the real tagged audio file that the playback and UI tests import, made by running an
 * external ffmpeg process.
 */
package com.brivonor.music.testing

import java.io.File

/**
 * Writes a silent 8 kHz mono 8-bit WAV of [seconds] with Debian's ffmpeg and tags it with title, artist and album in
 * its INFO chunk, whose values end in a NUL character as WAV files' tags do. Songs of 30 s or less count as previews
 * in the library, so a song meant to stay there is longer.
 */
fun writeTaggedWav(file: File, title: String, artist: String, album: String, seconds: Int = 31): File {
    // The folder is created first, so callers can pass paths under subfolders such as local_music
    // that do not exist yet.
    file.parentFile?.mkdirs()
    val ffmpeg = ProcessBuilder(
        "ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono", "-t", "$seconds", "-c:a", "pcm_u8",
        "-metadata", "title=$title", "-metadata", "artist=$artist", "-metadata", "album=$album", file.absolutePath
    ).inheritIO().start()
    // waitFor blocks until ffmpeg exits. Any nonzero exit throws IllegalStateException naming the
    // file, which stops the test before a missing or partial file is imported.
    check(ffmpeg.waitFor() == 0) { "ffmpeg could not write $file" }
    return file
}
