package app.callbacks

import app.error.SendbirdException
import app.message.BaseMessage

/**
 * Loading and sending report separately, each with a nullable exception.
 */
interface MessageListsCallback {
    fun onMessagesLoaded(list: List<BaseMessage>?, e: SendbirdException?)
    fun onMessagesSent(messages: List<BaseMessage>?, e: SendbirdException?)
}
