/*
 * Drives the app once on the JVM. It starts StandInServer, gives each AWT event thread a Looper,
 * makes the connectivity service report internet, builds MainActivity with Robolectric, composes
 * the activity's content with the Compose test runner for desktop and writes one PNG. The Android
 * main looper runs posted work only when it is idled, so it is idled after the activity starts and
 * again in every waiting round.
 */
package com.brivonor.music

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.brivonor.stubs.server.StandInServer
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs the Android app in its host, as the README's command does: Robolectric builds MainActivity (with a VIEW intent
 * for the audio file that -Dhost.audio names, when given), the content it set is composed on a phone-sized screen,
 * and the first screen is saved as a PNG (-Dhost.screenshot, else target/android-first-screen.png).
 * Not a test: its name keeps it out of the default test run; `-Dtest=MainActivityHostRun` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityHostRun {

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun run() {
        StandInServer.startOnce()
        // Compose for Desktop composes and clicks on the AWT event thread, which AWT may replace when idle; views and
        // toasts made there need a Looper, so each event thread gets one.
        Toolkit.getDefaultToolkit().systemEventQueue.push(object : EventQueue() {
            override fun dispatchEvent(event: AWTEvent) {
                // Checked on every event because the event thread can be replaced. Looper.prepare
                // throws when a thread already has a Looper, so it runs once per thread.
                if (Looper.myLooper() == null) Looper.prepare()
                super.dispatchEvent(event)
            }
        })

        val context = RuntimeEnvironment.getApplication()
        // The host's network reports internet access, as a connected device's does.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capabilities are attached to the current active network, so a check of that
        // network's capabilities finds internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val intent = Intent(context, MainActivity::class.java)
        // A missing or blank host.audio leaves a plain launch intent. A given path is made
        // absolute before it becomes a file URI.
        System.getProperty("host.audio")?.takeIf { it.isNotBlank() }?.let { path ->
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(path).absoluteFile), "audio/*")
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Runs the work that the activity's start-up posted to the main looper before anything is
        // composed.
        shadowOf(Looper.getMainLooper()).idle()

        val screenshot = File(System.getProperty("host.screenshot") ?: "target/android-first-screen.png").absoluteFile
        // 1080 by 2400 pixels at density 2.625 is about 411 by 914 dp.
        runSkikoComposeUiTest(size = Size(1080f, 2400f), density = Density(2.625f)) {
            // The !! stops the run with a NullPointerException if the activity set no content.
            setContent { activity.content!!() }
            // About three seconds for what the first screen loads in the background (charts, artwork) to arrive.
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idle()
                waitForIdle()
                Thread.sleep(100)
            }
            // mkdirs lets the default target path work even when its directory does not exist yet.
            screenshot.parentFile?.mkdirs()
            ImageIO.write(captureToImage().toAwtImage(), "png", screenshot)
        }
        println("Android host: first screen saved to $screenshot")
    }
}
