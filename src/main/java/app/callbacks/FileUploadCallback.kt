/*
 * Adds an upload-finished event with the request ID, state, HTTP code and flags.
 */
package app.callbacks

interface FileUploadCallback : SingleMessageCallback {
    fun onUploadFinished(requestId: String, requestState: Int, httpCode: Int, flags: Int)
}
