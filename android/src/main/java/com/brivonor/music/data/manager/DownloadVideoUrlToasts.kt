/*
 * Shows short toasts for an invalid video URL and for a video whose audio stream could not be
 * extracted.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.widget.Toast

fun showInvalidVideoUrlToast(context: Context) {
    Toast.makeText(context, "Invalid video URL", Toast.LENGTH_SHORT).show()
}

fun showExtractAudioFailedToast(context: Context) {
    Toast.makeText(context, "Could not extract audio stream for selected video.", Toast.LENGTH_SHORT).show()
}
