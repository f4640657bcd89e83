/*
 * A single-method callback that gets its outcome as a nullable SendbirdException.
 */
package app.callbacks

import app.error.SendbirdException

fun interface ExceptionCallback {
    fun onException(e: SendbirdException?)
}
