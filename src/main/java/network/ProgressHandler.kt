/*
 * Declared as a fun interface, so a Kotlin lambda can be passed wherever a handler is needed.
 */
package network

/** Hears how far the upload of a file, tagged with its request id, has got. */
fun interface ProgressHandler {
    fun onProgress(requestId: String, bytesSent: Int, totalBytesSent: Int, totalBytesToSend: Int)
}
