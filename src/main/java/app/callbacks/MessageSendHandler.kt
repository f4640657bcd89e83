/*
 * A send result gives a non-null message, a list and a nullable exception.
 */
package app.callbacks

import app.error.SendbirdException
import app.message.BaseMessage

interface MessageSendHandler {
    fun onSendResult(message: BaseMessage, messages: List<BaseMessage>, e: SendbirdException?)
}
