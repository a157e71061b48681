/*
 * Downloads the chosen web image and resets the picker state. It then shows a confirmation toast,
 * hands the returned path to the caller and dismisses the picker.
 */
package com.brivonor.music.ui.components

import android.content.Context
import android.widget.Toast

suspend fun saveSelectedWebImage(
        context: Context,
        selectedUrl: String,
        onImageSelected: (String) -> Unit,
        onDismiss: () -> Unit,
        isDownloadingImage: androidx.compose.runtime.MutableState<Boolean>,
        candidateImageUrl: androidx.compose.runtime.MutableState<String?>
    ) {
        val savedPath = com.brivonor.music.data.manager.LocalMusicManager.downloadAndSaveWebImage(context, selectedUrl)
        // These resets only run after the download call returns, so the downloading flag stays set
        // throughout the suspended download.
        isDownloadingImage.value = false
        candidateImageUrl.value = null // clear selection after save
        Toast.makeText(context, "Artist picture set!", Toast.LENGTH_SHORT).show()
        onImageSelected(savedPath)
        onDismiss()
    }
