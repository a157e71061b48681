/*
 * Runs the app's single activity. It sets transparent dark system bars and initializes the music
 * repository and playback manager with the application context. It then starts the music service
 * and shows the main Compose screen in a dark theme. Audio URIs that arrive by intent, at first
 * launch or later through onNewIntent, are gathered, checked for duplicates, imported through
 * LocalMusicManager and added to the repository, with a toast giving the count.
 */
package com.brivonor.music

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import com.brivonor.music.data.manager.LocalMusicManager
import com.brivonor.music.data.model.Song
import com.brivonor.music.data.repository.MusicRepository
import com.brivonor.music.playback.MusicService
import com.brivonor.music.playback.PlaybackManager
import com.brivonor.music.ui.theme.spotifyBlack
import com.brivonor.music.ui.theme.spotifyGreen

class MainActivity : ComponentActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        
        // Initialize the repository and the playback manager
        MusicRepository.initialize(applicationContext)
        // The repository is initialized before the intent check below, which adds imported songs
        // to it. The import runs only when savedInstanceState is null, so a recreated activity
        // does not import its launch intent again.
        PlaybackManager.initialize(applicationContext)
        
        // Handle incoming intents (such as opening audio from file managers)
        if (savedInstanceState == null) handleAudioIntent(intent)
        
        // The service is started on every onCreate, including recreations, and startService
        // delivers to an instance that is already running.
        val musicServiceIntent = Intent(this, MusicService::class.java)
        startService(musicServiceIntent)
        
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = spotifyGreen, background = spotifyBlack, surface = spotifyBlack)) {
                SpotifyAppMainScreen()
            }
        }
    }
    
    /**
     * Intents delivered to the existing instance are imported whatever the saved state.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleAudioIntent(intent)
    }
    
    /**
     * URIs are collected in this order: the data field, then a single EXTRA_STREAM, then an
     * EXTRA_STREAM list, skipping any already seen. Files for which importAudioFile returns null
     * are dropped, and the repository and toast are used only when at least one import succeeds.
     * Example: data A with the stream list [A, B] imports A, then B.
     */
    private fun handleAudioIntent(intent: Intent?) {
        if (intent == null) return
        val uris = mutableListOf<Uri>()
        
        // Single audio intent
        intent.data?.let { uris.add(it) }
        
        @Suppress("DEPRECATION")
        // Stream extra
        val streamUri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        if (streamUri != null && !uris.contains(streamUri)) {
            uris.add(streamUri)
        }
        
        // Multiple URIs list (e.g., from multi-file shares)
        @Suppress("DEPRECATION")
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { multi ->
            for (u in multi) {
                if (!uris.contains(u)) {
                    uris.add(u)
                }
            }
        }
        
        if (uris.isNotEmpty()) {
            val importedSongs = mutableListOf<Song>()
            for (uri in uris) {
                val song = LocalMusicManager.importAudioFile(applicationContext, uri)
                if (song != null) {
                    importedSongs.add(song)
                }
            }
            
            if (importedSongs.isNotEmpty()) {
                MusicRepository.addImportedSongs(importedSongs)
                Toast.makeText(
                    applicationContext,
                    "Imported ${importedSongs.size} track(s) to Uncategorized",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
