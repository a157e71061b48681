/*
 * Shows a short toast after a failed download, naming the exception's localized message.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.widget.Toast

internal class DownloadFailedToast(
    private val context: Context,
    private val e: Exception,
) {
    suspend fun show() {
        // A null localizedMessage appears as the text "null".
        Toast.makeText(context, "Download failed: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    }
}
