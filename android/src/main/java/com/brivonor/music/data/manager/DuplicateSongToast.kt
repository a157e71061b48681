/*
 * Shows a short toast telling the user that a song with this title is already in Uncategorized.
 */
package com.brivonor.music.data.manager

import android.content.Context
import android.widget.Toast
import com.brivonor.music.data.model.Song

internal class DuplicateSongToast(
    private val context: Context,
    private val existingDuplicate: Song,
) {
    suspend fun show() {
        // Only the existing song's title is used; Toast needs a Looper thread, usually main.
        Toast.makeText(context, "'${existingDuplicate.title}' is already in Uncategorized!", Toast.LENGTH_SHORT).show()
    }
}
