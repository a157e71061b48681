/*
 * Stands in for media3's Transformer (Google's Maven is not reachable here): an export with no edits, which copies
 * the item's streams into an MP4 file, is handed on to Debian's ffmpeg; its exit is told to the listeners on the
 * looper the Transformer was built on.
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The media items of an export. */
class Composition internal constructor(val mediaItems: List<MediaItem>)

/** What an export wrote. */
class ExportResult internal constructor(val fileSizeBytes: Long)

class ExportException internal constructor(message: String, cause: Throwable?, val errorCode: Int) :
    Exception(message, cause) {
    internal companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_MUXING_FAILED = 7001
    }
}

class Transformer private constructor(private val listeners: List<Listener>) {

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    /**
     * The context is ignored in this stub, unlike media3, whose Builder keeps it for the export.
     */
    class Builder(context: Context) {
        private val listeners = CopyOnWriteArrayList<Listener>()

        fun addListener(listener: Listener): Builder = apply { listeners += listener }
        fun build(): Transformer = Transformer(listeners)
    }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    @Volatile
    private var process: Process? = null

    @Volatile
    private var cancelled = false

    /**
     * Nothing here checks the calling thread or a running export, unlike media3, which throws
     * IllegalStateException when start is called off the Transformer's looper or while an export
     * is in progress.
     */
    fun start(mediaItem: MediaItem, path: String) {
        val composition = Composition(listOf(mediaItem))
        val input = mediaItem.localConfiguration?.uri?.path
        Thread({
            val failure: ExportException? = try {
                val started = ProcessBuilder(
                    FFMPEG, "-nostdin", "-y", "-i", input ?: error("The item has no local file"),
                    "-c", "copy", "-f", "mp4", path
                ).redirectErrorStream(true).start()
                process = started
                val log = started.inputStream.bufferedReader().readText()
                val exitCode = started.waitFor()
                if (exitCode == 0) null
                else ExportException("ffmpeg exited with $exitCode: ${log.takeLast(2000)}", null, ExportException.ERROR_CODE_MUXING_FAILED)
            } catch (e: Exception) {
                ExportException("Export failed: ${e.message}", e, ExportException.ERROR_CODE_IO_UNSPECIFIED)
            }
            handler.post {
                if (cancelled) return@post
                val result = ExportResult(File(path).length())
                if (failure == null) listeners.forEach { it.onCompleted(composition, result) }
                else listeners.forEach { it.onError(composition, result, failure) }
            }
        }, "Transformer").start()
    }

    /** Stops the export; no listener is told of it. */
    fun cancel() {
        cancelled = true
        process?.destroy()
    }

    private companion object {
        const val FFMPEG = "/usr/bin/ffmpeg"
    }
}
