/*
 * Foreground service that owns the single playback notification. onCreate creates a low-importance
 * channel and enters the foreground straight away, and onStartCommand repeats startForeground on
 * every start. A bound client in the same process reaches the instance through MusicBinder. Each
 * updatePlaybackState call stores the song and playing flag, then reposts the notification under
 * the same id, so buildNotification always reads the latest values.
 */
package com.brivonor.music.playback

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.brivonor.music.data.model.Song

/**
 * Keeps playback alive in the foreground while the app is in the background. PlaybackManager binds
 * to it and reports each change, which the service shows in its notification.
 */
class MusicService : Service() {

    /**
     * A local binder that hands out the service object itself, so the client calls its methods
     * directly instead of passing messages.
     */
    inner class MusicBinder : Binder() {
        fun getService(): MusicService = this@MusicService
    }

    private val binder = MusicBinder()
    private var currentSong: Song? = null
    private var isPlaying = false

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Registering a channel id that already exists does not create a second channel.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground each time.
        startForeground(NOTIFICATION_ID, buildNotification())
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    fun updatePlaybackState(song: Song?, isPlaying: Boolean, positionMs: Long, durationMs: Long) {
        currentSong = song
        this.isPlaying = isPlaying
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, buildNotification())
    }

    private fun buildNotification(): Notification {
        val song = currentSong
        // getLaunchIntentForPackage can return null, and then the notification has no tap action.
        val openApp = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (isPlaying) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(song?.title ?: "Brivonor Music")
            .setContentText(song?.artist ?: "Nothing playing")
            .setContentIntent(openApp)
            .setOngoing(isPlaying)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "brivonor_playback"
        private const val NOTIFICATION_ID = 1
    }
}
