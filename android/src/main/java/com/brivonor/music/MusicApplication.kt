/*
 * Logs one debug message when the Application instance is created.
 */
package com.brivonor.music

import android.app.Application
import android.util.Log

class MusicApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.d("MusicApplication", "Application started successfully.")
    }
}
