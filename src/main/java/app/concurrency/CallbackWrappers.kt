/*
 * Wraps each callback type so that every call on the wrapper is handed to runOnCallbackThread
 * along with the original callback and a lambda that calls the same method on it with unchanged
 * arguments. The wrappers hold only a reference to the original receiver and do no work of their
 * own.
 */
package app.concurrency

import app.callbacks.FileProgressCallback
import app.callbacks.FileUploadCallback
import app.callbacks.SingleMessageCallback
import app.message.SingleFileMessage
import app.error.SendbirdException

/**
 * Each call on the wrapper is handed to runOnCallbackThread together with the original
 * callback, which then receives onResult.
 */
internal fun SingleMessageCallback.wrapInterceptor(): SingleMessageCallback =
    SingleMessageCallback { message: SingleFileMessage?, error: SendbirdException? -> dispatchResult(this, message, error) }

/**
 * Inside the SAM lambda above, this is the extension receiver, so original is the caller's
 * callback rather than the wrapper.
 */
private fun dispatchResult(original: SingleMessageCallback, message: SingleFileMessage?, error: SendbirdException?) {
    runOnCallbackThread(original) { it.onResult(message, error) }
}

internal fun FileProgressCallback.wrapCallback(): FileProgressCallback =
    object : FileProgressCallback {
        override fun onResult(message: SingleFileMessage?, error: SendbirdException?) {
            // this@wrapCallback names the original receiver; a plain this here would be the
            // wrapper object, and it would call itself repeatedly.
            runOnCallbackThread(this@wrapCallback) { it.onResult(message, error) }
        }

        // The three progress counts are passed through in the same order, with no checks on their
        // values.
        override fun onProgress(bytesSent: Int, totalBytesSent: Int, totalBytes: Int) {
            runOnCallbackThread(this@wrapCallback) { it.onProgress(bytesSent, totalBytesSent, totalBytes) }
        }
    }

internal fun FileUploadCallback.wrapListener(): FileUploadCallback =
    object : FileUploadCallback {
        override fun onResult(message: SingleFileMessage?, error: SendbirdException?) {
            // Same pattern as above, with this@wrapListener naming the original
            // FileUploadCallback.
            runOnCallbackThread(this@wrapListener) { it.onResult(message, error) }
        }

        override fun onUploadFinished(fileUrl: String, bytesSent: Int, totalBytesSent: Int, totalBytes: Int) {
            runOnCallbackThread(this@wrapListener) { it.onUploadFinished(fileUrl, bytesSent, totalBytesSent, totalBytes) }
        }
    }
