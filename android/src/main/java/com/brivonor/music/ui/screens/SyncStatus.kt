/*
 * Idle, Loading with progress and text, then Success or Error; being data classes, they compare by
 * value, optional code included.
 */
package com.brivonor.music.ui.screens

/**
 * What the Settings cloud section shows about the last Drive backup or restore.
 */
sealed class SyncStatus {
    object Idle : SyncStatus()
    data class Loading(val progress: Float, val message: String) : SyncStatus()
    data class Success(val message: String) : SyncStatus()
    data class Error(val message: String, val code: Int? = null) : SyncStatus()
}
