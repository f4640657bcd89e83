/*
 * A single-method callback that delivers request ID strings or an exception, and either may be
 * null.
 */
package app.callbacks

import app.error.SendbirdException

fun interface StringListCallback {
    fun onResult(requestIds: List<String>?, e: SendbirdException?)
}
