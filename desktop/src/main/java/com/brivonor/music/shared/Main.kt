/*
 * Loads saved settings and installs the audio and sign-in hooks before the Compose window opens.
 */
package com.brivonor.music.shared

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.brivonor.music.shared.data.manager.CloudBackupManager
import com.brivonor.music.shared.ui.BrivonorMainApp
import com.brivonor.music.shared.ui.theme.BrivonorTheme

/** The desktop program: settings read, the audio player and sign-in set, then the window. */
fun main() {
    CloudBackupManager.syncSettingsFlowsFromPrefs()
    DesktopAudioPlayer.install()
    DesktopSignIn.install()
    // Closing the 1200 by 800 window ends the Compose application.
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Brivonor",
            state = rememberWindowState(width = 1200.dp, height = 800.dp)
        ) {
            BrivonorTheme { BrivonorMainApp() }
        }
    }
}
