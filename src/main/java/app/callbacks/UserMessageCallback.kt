/*
 * A single-method callback, writable as a lambda, for results that carry a user message.
 */
package app.callbacks

import app.error.SendbirdException
import app.message.UserMessage

/**
 * Returns a UserMessage together with a nullable exception.
 */
fun interface UserMessageCallback {
    fun onResult(message: UserMessage?, e: SendbirdException?)
}
