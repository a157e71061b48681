package com.brivonor.music.shared.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FilenameFilter

/** Platform-safe stubs for Android-only Compose APIs. */

/**
 * Desktop form of rememberLauncherForActivityResult: the contract is ignored, and launch opens a
 * file dialog for the MIME type it is given (an image or audio type). onResult gets the picked
 * file's absolute path, or null when the dialog is cancelled.
 */
@Composable
fun rememberLauncherForActivityResult(contract: Any?, onResult: (Any?) -> Unit): ManagedActivityResultLauncher<String, Any?> {
    val currentOnResult by rememberUpdatedState(onResult)
    return remember { ManagedActivityResultLauncher { mimeType -> currentOnResult(selectDesktopFile(mimeType)) } }
}

private val FILE_EXTENSIONS = mapOf(
    "image" to listOf(".jpg", ".jpeg", ".png", ".webp", ".gif"),
    "audio" to listOf(".mp3", ".m4a", ".aac", ".wav", ".flac", ".ogg")
)

private fun selectDesktopFile(mimeType: String): String? {
    return try {
        val dialog = FileDialog(null as Frame?, "Select File", FileDialog.LOAD)
        val extensions = FILE_EXTENSIONS[mimeType.substringBefore("/")]
        if (extensions != null) {
            dialog.filenameFilter = FilenameFilter { _, name -> extensions.any { name.lowercase().endsWith(it) } }
        }
        // Blocks until the dialog closes; a cancel leaves file null.
        dialog.isVisible = true
        val file = dialog.file
        val dir = dialog.directory
        if (file != null && dir != null) File(dir, file).absolutePath else null
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/** Stub for BackHandler — no-op */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
}

/** Detect desktop platform at runtime */
fun isDesktopPlatform(): Boolean {
    val vendor = System.getProperty("java.vendor") ?: ""
    val vmName = System.getProperty("java.vm.name") ?: ""
    // Android also reports os.name as Linux, so it must be ruled out first.
    if (vendor.contains("Android", ignoreCase = true) || vmName.contains("Dalvik", ignoreCase = true)) return false
    // JVM desktop: detect via os.name
    val os = System.getProperty("os.name") ?: ""
    // A missing property becomes an empty string and gives false. "Mac" matches "Mac OS X".
    return os.contains("Windows", ignoreCase = true) || os.contains("Linux", ignoreCase = true) || os.contains("Mac", ignoreCase = true)
}
