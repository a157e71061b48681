/*
 * Sets up the process-wide test environment once: a temp user.home together with the local server,
 * and an X display for JavaFX. Each sits behind a lazy, so repeated setUp calls reuse them.
 * awaitUntil polls a condition for all the tests.
 */
package com.brivonor.music.shared

import com.brivonor.stubs.server.StandInServer
import java.io.File
import java.nio.file.Files

/**
 * Gives the test JVM a home folder of its own, so the program's ~/.brivonor storage is a temp folder, and starts the
 * online-services stand-in server. Call before the first use of any manager.
 */
object TestEnvironment {
    val home by lazy {
        Files.createTempDirectory("brivonor-home").toFile().also {
            // user.home is replaced before any manager reads it, which is why setUp must run
            // first.
            System.setProperty("user.home", it.absolutePath)
            StandInServer.startOnce()
        }
    }

    fun setUp() {
        // Reading the two lazies runs their setup on the first call only.
        home
        display
    }

    /**
     * JavaFX needs the X display named by DISPLAY (":87" from the pom when none is set). When nothing serves it, an
     * Xvfb started here does, until this JVM has exited.
     */
    val display by lazy {
        val display = System.getenv("DISPLAY") ?: error("DISPLAY is not set")
        // The screen number is dropped, so ":87.0" gives "87".
        val number = display.removePrefix(":").substringBefore('.')
        val socket = File("/tmp/.X11-unix/X$number")
        // Only a local display (starting with ":") whose socket is missing gets an Xvfb; a running
        // X server or a remote display is used as it is.
        if (display.startsWith(":") && !socket.exists()) {
            // Xvfb is ended only once this JVM has exited: ended earlier, the display's clients would exit with errors.
            val jvm = ProcessHandle.current().pid()
            ProcessBuilder(
                "sh", "-c",
                "Xvfb :$number -screen 0 1280x1024x24 -nolisten tcp & x=\$!; " +
                    "while kill -0 $jvm 2>/dev/null; do sleep 1; done; kill \$x"
            )
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start()
            awaitUntil(message = "Xvfb on $display") { socket.exists() }
        }
        display
    }
}

/** Waits up to [timeoutMs] for [condition], failing the test when it never holds. */
fun awaitUntil(timeoutMs: Long = 15_000, message: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $message")
        // Polls every 20 ms; a condition that already holds returns without any sleep.
        Thread.sleep(20)
    }
}
