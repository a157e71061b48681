package com.brivonor.music.testing

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey

/**
 * Writes a silent 8 kHz mono 8-bit WAV of [seconds] and tags it with title, artist and album. Songs of 30 s or less
 * count as previews in the library, so a song meant to stay there is longer.
 */
fun writeTaggedWav(file: File, title: String, artist: String, album: String, seconds: Int = 31): File {
    val dataSize = 8000 * seconds
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(8000); putShort(1); putShort(8)
        put("data".toByteArray()); putInt(dataSize)
    }
    file.parentFile?.mkdirs()
    file.writeBytes(header.array() + ByteArray(dataSize) { 0x80.toByte() })
    val audio = AudioFileIO.read(file)
    val tag = audio.tagOrCreateAndSetDefault
    tag.setField(FieldKey.TITLE, title)
    tag.setField(FieldKey.ARTIST, artist)
    tag.setField(FieldKey.ALBUM, album)
    audio.commit()
    return file
}
