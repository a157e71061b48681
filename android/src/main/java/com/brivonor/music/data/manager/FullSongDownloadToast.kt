/*
 * Shows a long toast confirming that a full song was downloaded into Uncategorized, with its title
 * and bitrate.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.widget.Toast

internal class FullSongDownloadToast(
    private val context: Context,
    private val track: OnlineTrack,
    private val qualityKbps: Int,
) {
    suspend fun show() {
        // The bitrate is printed as given: qualityKbps 320 gives "@ 320kbps".
        Toast.makeText(
            context,
            "Downloaded full song '${track.title}' @ ${qualityKbps}kbps to Uncategorized!",
            Toast.LENGTH_LONG
        ).show()
    }
}
