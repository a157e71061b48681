/*
 * Stands in for the media files that the online services host (song previews, audio streams, cover art, category
 * pictures): the stand-in server makes them from the catalog. Audio is a tone per song as 16-bit PCM WAV, and AAC in
 * M4A made from that WAV by the machine's ffmpeg; pictures are PNGs of one colour.
 */
package com.brivonor.stubs.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

internal object Media {

    private const val SAMPLE_RATE = 44_100

    /** A mono 16-bit PCM WAV of [seconds] of a [toneHz] tone, faded in and out over 20 ms. */
    fun toneWav(toneHz: Int, seconds: Int): ByteArray {
        val samples = SAMPLE_RATE * seconds
        val fade = SAMPLE_RATE / 50
        val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        buffer.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        buffer.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) {
            val envelope = min(1.0, min(i, samples - 1 - i).toDouble() / fade)
            val value = 0.3 * envelope * sin(2 * PI * toneHz * i / SAMPLE_RATE)
            buffer.putShort((value * Short.MAX_VALUE).toInt().toShort())
        }
        return buffer.array()
    }

    /**
     * The song's tone for its whole length as AAC in M4A at [kbps], encoded once by ffmpeg from the WAV and kept in
     * the temporary folder.
     */
    fun toneM4a(song: CatalogSong, kbps: Int): ByteArray {
        val dir = File(System.getProperty("java.io.tmpdir"), "brivonor-standin").apply { mkdirs() }
        val target = File(dir, "${song.videoId}-${song.toneHz}-${song.seconds}-$kbps.m4a")
        synchronized(this) {
            if (!target.isFile || target.length() == 0L) {
                val wav = File.createTempFile("tone", ".wav", dir)
                val partial = File.createTempFile("tone", ".m4a", dir)
                try {
                    wav.writeBytes(toneWav(song.toneHz, song.seconds))
                    val process = ProcessBuilder(
                        "ffmpeg", "-y", "-loglevel", "error", "-i", wav.path,
                        "-c:a", "aac", "-b:a", "${kbps}k", "-movflags", "+faststart", "-f", "mp4", partial.path
                    ).redirectErrorStream(true).start()
                    val log = process.inputStream.bufferedReader().readText()
                    if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
                        throw IOException("ffmpeg could not encode the stand-in audio: $log")
                    }
                    // A rename, so that another JVM never reads a half-written file.
                    partial.renameTo(target)
                } finally {
                    wav.delete()
                    partial.delete()
                }
            }
        }
        return target.readBytes()
    }

    /** A [size]×[size] PNG of one colour that [seed] picks. */
    fun picture(seed: Int, size: Int): ByteArray {
        val side = size.coerceIn(1, 1200)
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val color = Color.getHSBColor((seed and 0xFFFF) / 65535f, 0.55f, 0.75f)
        val graphics = image.createGraphics()
        graphics.color = color
        graphics.fillRect(0, 0, side, side)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

/** images.unsplash.com: a picture for any photo path, as wide as its `w` parameter asks. */
internal class ImageService {
    fun handleUnsplash(request: StandInRequest) {
        if (!request.path.startsWith("/photo-")) {
            request.respond(404, "text/plain", "Not found".toByteArray())
            return
        }
        val size = request.query["w"]?.toIntOrNull() ?: 400
        // Ignores every query parameter but w, clamps it to 1–1200 and answers a square PNG whose
        // colour comes from the path's hash. Unsplash's image service returns the actual photo
        // scaled to that width, keeping its own aspect ratio.
        request.respond(200, "image/png", Media.picture(request.path.hashCode(), size))
    }
}
