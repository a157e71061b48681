package com.brivonor.music.ui.components

import android.media.AudioDeviceInfo
import androidx.compose.ui.graphics.vector.ImageVector

// Data class for our routing items
data class AudioDeviceItem(
    val id: String,
    val name: String,
    val type: Int, // AudioDeviceInfo.TYPE_*
    val isSelected: Boolean,
    val iconVector: ImageVector,
    val audioDeviceInfo: AudioDeviceInfo?
)
