/*
 * Stands in for ffmpeg-kit (com.arthenica.ffmpegkit; its prebuilt binaries are no longer published): a session runs
 * Debian's /usr/bin/ffmpeg with the same arguments and keeps its exit code and its output as the session's log.
 */
package com.arthenica.ffmpegkit

class ReturnCode(val value: Int) {
    override fun toString(): String = value.toString()

    companion object {
        // Only SUCCESS is defined in this stub, while ffmpeg-kit's ReturnCode also has CANCEL.
        const val SUCCESS = 0

        @JvmStatic
        fun isSuccess(returnCode: ReturnCode?): Boolean = returnCode?.value == SUCCESS
    }
}

class FFmpegSession internal constructor(val arguments: Array<String>, val returnCode: ReturnCode?, val allLogsAsString: String?)

object FFmpegKit {
    private const val FFMPEG = "/usr/bin/ffmpeg"

    /** Runs ffmpeg with [arguments] and waits for it to exit. */
    @JvmStatic
    fun executeWithArguments(arguments: Array<String>): FFmpegSession {
        val process = ProcessBuilder(listOf(FFMPEG) + arguments)
            .redirectErrorStream(true)
            .redirectInput(ProcessBuilder.Redirect.from(java.io.File("/dev/null")))
            .start()
        val log = process.inputStream.bufferedReader().readText()
        return FFmpegSession(arguments, ReturnCode(process.waitFor()), log)
    }
}
