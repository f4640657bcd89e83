/*
 * Message event context that adds the batch's sending status to the base context. toString prints
 * that status first, then the base class's string.
 */
package app.messagecollection

import app.message.SendingStatus

class MessageSendingContext(
    collectionEventSource: CollectionEventSource,
    val messagesSendingStatus: SendingStatus
) : BaseMessageContext(collectionEventSource) {

    override fun toString(): String {
        return "MessageContext(" +
            "messagesSendingStatus=" + messagesSendingStatus + ") " +
            super.toString()
    }
}
