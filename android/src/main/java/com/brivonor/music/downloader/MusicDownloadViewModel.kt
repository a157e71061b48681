/*
 * Drives the download dialog's states through one StateFlow that the UI observes. An iTunes click
 * moves to SelectingVideo, a confirmed URL to SelectingQuality, and a chosen quality starts a
 * background pipeline. That pipeline emits Downloading, Tagging and then Completed or Error. It
 * extracts audio into app storage, tags it, keeps a local artwork copy and registers a Song with
 * MusicRepository. Each step reads the current state and ignores calls made in the wrong state,
 * while resetState cancels the pipeline and returns to Idle.
 */
package com.brivonor.music.downloader

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MusicDownloadViewModel : ViewModel() {

    /**
     * Only this class writes the state; the UI sees it read-only through uiState.
     */
    private val _uiState = MutableStateFlow<DownloadUiState>(DownloadUiState.Idle)
    val uiState: StateFlow<DownloadUiState> = _uiState.asStateFlow()

    // The running pipeline, so that resetState (the progress dialog's Cancel) can stop it.
    private var pipelineJob: Job? = null

    /**
     * Called when the user starts a download for an iTunes track.
     */
    fun onItunesDownloadClicked(track: PendingTrackMetadata) {
        val highResTrack = track.withHighResArtwork()
        // There is no check of the previous state here, so this call restarts the flow from
        // whatever step it is in.
        _uiState.value = DownloadUiState.SelectingVideo(highResTrack)
    }

    /**
     * Called when user confirms YouTube URL to proceed to Quality selection.
     */
    fun onVideoConfirmed(videoUrl: String) {
        val currentState = _uiState.value
        // A confirmation arriving in any other state, for example after a reset, is dropped.
        if (currentState is DownloadUiState.SelectingVideo) {
            _uiState.value = DownloadUiState.SelectingQuality(
                track = currentState.track,
                videoUrl = videoUrl
            )
        }
    }

    /**
     * Called when user selects a quality profile; runs extraction, tagging and library import.
     */
    fun onQualitySelected(context: Context, quality: AudioQuality) {
        val currentState = _uiState.value
        // The track and URL come only from the SelectingQuality state, so this step cannot run
        // before a video is confirmed.
        if (currentState !is DownloadUiState.SelectingQuality) return

        // The tagger receives this copy, which carries the chosen quality.
        val track = currentState.track.copy(selectedQuality = quality)
        val videoUrl = currentState.videoUrl

        // Runs on the IO dispatcher because extraction, file writes, metadata reading and the
        // artwork download all block.
        pipelineJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // Step 1: Extract + transcode
                _uiState.value = DownloadUiState.Downloading(0f, "Starting extraction...")

                // Extracted files live in app-private storage under local_music, which is created
                // on first use.
                val outputDir = File(context.filesDir, "local_music")
                outputDir.mkdirs()

                // Progress between 92 and 100 counts as the encoding phase when the quality needs
                // a transcode. For example, 95 shows "Encoding …", while 50, or any value without
                // a transcode, shows "Extracting audio stream (50%)…".
                val extractResult = AudioExtractorRepository.extractAudioWithQuality(
                    context = context,
                    videoUrl = videoUrl,
                    quality = quality,
                    outputDir = outputDir,
                    onProgress = { progress ->
                        // A cancelled run stops here, in the middle of the download.
                        ensureActive()
                        val statusText = if (quality.needsTranscode && progress >= 92f && progress < 100f) {
                            "Encoding ${quality.encodeBitrate} ${quality.extension.uppercase()}..."
                        } else {
                            "Extracting audio stream (${progress.toInt()}%)..."
                        }
                        _uiState.value = DownloadUiState.Downloading(progress, statusText)
                    }
                )

                // ensureActive throws CancellationException, which the handler below rethrows, so
                // a cancelled run never shows this Error.
                if (extractResult.isFailure) {
                    // A cancelled run ends without an error.
                    ensureActive()
                    _uiState.value = DownloadUiState.Error(
                        extractResult.exceptionOrNull()?.localizedMessage ?: "Audio extraction failed"
                    )
                    return@launch
                }

                // getOrThrow cannot throw here, because the failure case has already returned.
                val audioResult = extractResult.getOrThrow()
                val extractedFile = audioResult.file

                // A run cancelled during extraction stops before tagging.
                ensureActive()

                // Step 2: Tag with iTunes metadata
                _uiState.value = DownloadUiState.Tagging

                val tagResult = MetadataTagger.embedItunesMetadata(
                    audioFile = extractedFile,
                    metadata = track,
                    context = context
                )

                if (tagResult.isFailure) {
                    // Non-fatal — keep the untagged file
                    Log.w("MusicDownloadViewModel", "Tagging failed, keeping untagged audio", tagResult.exceptionOrNull())
                }

                // If tagging failed, the untagged extracted file is used.
                val finalFile = tagResult.getOrDefault(extractedFile)

                // Step 3: Register into MusicRepository
                val importedId = "local_${System.currentTimeMillis()}"
                // The remote URL stays the artwork value unless a local copy is written below.
                var resolvedArtwork = track.artworkUrl600

                // Any exception in the artwork block only logs a warning and keeps the remote URL;
                // the import goes on.
                try {
                    val artDir = File(context.filesDir, "album_art")
                    artDir.mkdirs()
                    // The file name uses the timestamp-based id, so each import gets its own
                    // artwork file.
                    val artFile = File(artDir, "art_${importedId}.jpg")

                    // Prefer artwork embedded in the final audio file
                    val embeddedPic = run {
                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(finalFile.absolutePath)
                        val pic = retriever.embeddedPicture
                        retriever.release()
                        pic
                    }

                    // Artwork embedded by the tagger wins over downloading the remote image again.
                    if (embeddedPic != null && embeddedPic.isNotEmpty()) {
                        artFile.writeBytes(embeddedPic)
                        resolvedArtwork = Uri.fromFile(artFile).toString()
                    } else if (track.artworkUrl600.startsWith("http")) {
                        // Otherwise download the remote artwork into a local copy
                        val url = URL(track.artworkUrl600)
                        val conn = url.openConnection() as HttpURLConnection
                        conn.connectTimeout = 8000
                        conn.readTimeout = 8000
                        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
                        // Only HTTP 200 writes the file; any other code keeps the remote URL.
                        if (conn.responseCode == 200) {
                            conn.inputStream.use { input ->
                                artFile.outputStream().use { output -> input.copyTo(output) }
                            }
                            // An empty download leaves resolvedArtwork pointing at the remote URL.
                            if (artFile.exists() && artFile.length() > 0L) {
                                resolvedArtwork = Uri.fromFile(artFile).toString()
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.w("MusicDownloadViewModel", "Could not persist local album art copy", e)
                }

                // If the extractor reports a duration of 0 or less, 210000 ms is used instead.
                val importedSong = Song(
                    id = importedId,
                    title = track.title,
                    artist = track.artist,
                    album = track.album,
                    coverArtUrl = resolvedArtwork,
                    mediaUrl = Uri.fromFile(finalFile).toString(),
                    durationMs = if (audioResult.durationMs > 0) audioResult.durationMs else 210_000L,
                    genre = "Downloaded Track"
                )
                // The song is registered before Completed is emitted, so the library already holds
                // it when the UI reacts. A run cancelled by now imports nothing.
                ensureActive()
                MusicRepository.addImportedSongs(listOf(importedSong))

                _uiState.value = DownloadUiState.Completed(finalFile)
                Log.d("MusicDownloadViewModel", "Download & Tagging completed: ${finalFile.absolutePath}")

            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of being
                // turned into an Error by the generic catch below.
                throw e
            } catch (e: Exception) {
                Log.e("MusicDownloadViewModel", "Download pipeline failed", e)
                // A message is always shown, falling back to a fixed text when the exception has
                // no message.
                _uiState.value = DownloadUiState.Error(e.localizedMessage ?: "Download pipeline failed")
            }
        }
    }

    fun resetState() {
        // Cancellation is cooperative: the run stops at its next ensureActive check, and those
        // checks come before Tagging, the import and Completed, so they are skipped once Idle is
        // set here.
        pipelineJob?.cancel()
        _uiState.value = DownloadUiState.Idle
    }
}
