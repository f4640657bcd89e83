package app.callbacks

import app.error.SendbirdException
import app.message.BaseMessage

/**
 * The cached messages and then the result of the initial load (from the API, or the cache on a
 * hit) report separately, each with a nullable exception.
 */
interface MessageListsCallback {
    fun onMessagesLoaded(list: List<BaseMessage>?, e: SendbirdException?)
    fun onApiResult(messages: List<BaseMessage>?, e: SendbirdException?)
}
