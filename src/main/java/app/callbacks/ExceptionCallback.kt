package app.callbacks

import app.error.SendbirdException

/**
 * The exception is nullable, so onException may be called without one.
 */
interface ExceptionCallback {
    fun onException(e: SendbirdException?)
}
