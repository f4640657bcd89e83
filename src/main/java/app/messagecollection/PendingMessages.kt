/*
 * Holds pending messages in a mutable copy of the given list, plus the messages upserted to sent
 * as given; both default to empty lists.
 */
package app.messagecollection

import app.message.BaseMessage

class PendingMessages(
    _messages: List<BaseMessage> = emptyList(),
    upsertToSentMessages: List<BaseMessage> = emptyList()
) {

    val messages: MutableList<BaseMessage>
    val upsertedMessages: List<BaseMessage>

    init {
        this.messages = _messages.toMutableList()
        upsertedMessages = upsertToSentMessages
    }
}
