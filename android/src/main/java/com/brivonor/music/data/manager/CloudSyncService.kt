/*
 * Reports a cloud backup or restore as a notification, driven by three companion calls in order:
 * startSync, updateProgress and stopSync. The companion holds title, message and progress as
 * shared state. onStartCommand and updateProgress both draw that state through buildNotification
 * under one notification id. stopSync posts the outcome under a second id, so it is separate from
 * the ongoing progress notification.
 */
package com.brivonor.music.data.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the app in the foreground while a Drive backup or restore runs, and shows its progress in
 * a notification. The sync itself runs in the caller; this service only reports it.
 */
class CloudSyncService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground each time.
        startForeground(NOTIFICATION_ID, buildNotification(this))
        // If the process is killed, the system does not restart the service, so the notification
        // does not come back without a running sync.
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; callers only start and stop the service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "brivonor_cloud_sync"
        private const val NOTIFICATION_ID = 2
        private const val OUTCOME_NOTIFICATION_ID = 3

        /**
         * These fields are static, so only one sync can be shown at a time: a second startSync
         * overwrites them.
         */
        private var title = ""
        private var message = ""
        /**
         * This is a fraction of 1 that buildNotification turns into a percentage, with the
         * fraction cut off: 0.425 becomes 42 of 100.
         */
        private var progress = 0f

        fun startSync(context: Context, title: String, message: String) {
            this.title = title
            this.message = message
            progress = 0f
            // The channel must exist before onStartCommand posts to it. Creating it again with the
            // same id does no harm.
            notificationManager(context).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Cloud backup", NotificationManager.IMPORTANCE_LOW)
            )
            context.startForegroundService(Intent(context, CloudSyncService::class.java))
        }

        fun updateProgress(context: Context, progress: Float, message: String) {
            this.progress = progress
            this.message = message
            // Posting under NOTIFICATION_ID replaces the foreground notification in place, with no
            // new call to the service.
            notificationManager(context).notify(NOTIFICATION_ID, buildNotification(context))
        }

        /**
         * Stops the service and leaves a notification with the outcome.
         */
        fun stopSync(context: Context, message: String, isSuccessful: Boolean) {
            // The outcome keeps the title from startSync but uses the message passed here.
            context.stopService(Intent(context, CloudSyncService::class.java))
            val notification = Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(if (isSuccessful) android.R.drawable.stat_sys_upload_done else android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .build()
            notificationManager(context).notify(OUTCOME_NOTIFICATION_ID, notification)
        }

        private fun buildNotification(context: Context): Notification =
            Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(title)
                .setContentText(message)
                .setProgress(100, (progress * 100).toInt(), false)
                .setOngoing(true)
                .build()

        private fun notificationManager(context: Context) =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
