/*
 * Adds upload progress byte counts to SingleMessageCallback's single-file result.
 */
package app.callbacks

interface FileProgressCallback : SingleMessageCallback {
    fun onProgress(bytesSent: Int, totalBytesSent: Int, totalBytesToSend: Int)
}
