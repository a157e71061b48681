/*
 * Stands in for media3's PlaybackException (Google's Maven is not reachable here): why the player could not play its
 * item, by error code.
 */
package androidx.media3.common

open class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {

    /**
     * Names only four codes; the library names them all, and calls custom ones custom error code.
     */
    val errorCodeName: String
        get() = when (errorCode) {
            ERROR_CODE_IO_UNSPECIFIED -> "ERROR_CODE_IO_UNSPECIFIED"
            ERROR_CODE_IO_BAD_HTTP_STATUS -> "ERROR_CODE_IO_BAD_HTTP_STATUS"
            ERROR_CODE_IO_FILE_NOT_FOUND -> "ERROR_CODE_IO_FILE_NOT_FOUND"
            ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED -> "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"
            else -> "invalid error code"
        }

    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
        const val ERROR_CODE_IO_FILE_NOT_FOUND = 2005
        const val ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003
    }
}
