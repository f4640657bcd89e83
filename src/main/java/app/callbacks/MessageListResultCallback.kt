/*
 * A single-method callback that delivers a message list or an exception, and either may be null.
 */
package app.callbacks

import app.error.SendbirdException
import app.message.BaseMessage

fun interface MessageListResultCallback {
    fun onResult(messages: List<BaseMessage>?, e: SendbirdException?)
}
