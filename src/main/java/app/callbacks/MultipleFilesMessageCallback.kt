/*
 * A single-method callback, writable as a lambda, that hands over a multiple-files message result.
 */
package app.callbacks

import app.error.SendbirdException
import app.message.MultipleFilesMessage

/**
 * Results arrive as MultipleFilesMessage with a nullable exception.
 */
fun interface MultipleFilesMessageCallback {
    fun onResult(message: MultipleFilesMessage?, e: SendbirdException?)
}
