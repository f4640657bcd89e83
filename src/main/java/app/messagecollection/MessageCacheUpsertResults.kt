/*
 * Holds the outcome of a message cache upsert: the event source plus lists of added, updated and
 * deleted messages. Only the deleted list can change after construction, through
 * addDeletedMessages, which merges new entries without duplicates. hasChanges is true when any of
 * the three lists is non-empty, and toString prints all four fields.
 */
package app.messagecollection

import app.message.BaseMessage

internal class MessageCacheUpsertResults constructor(
    val collectionEventSource: CollectionEventSource,
    val addedMessages: List<BaseMessage>,
    val updatedMessages: List<BaseMessage>,
    deletedMessages: List<BaseMessage>
) {
    var deletedMessages: List<BaseMessage>
        private set

    fun addDeletedMessages(deletedMessages: List<BaseMessage>) {
        if (deletedMessages.isEmpty()) {
            return
        }
        // A set drops messages that are already present, compared by equals, and toMutableSet
        // keeps insertion order. For example, existing [a, b] plus [b, c] gives [a, b, c].
        val result = this.deletedMessages.toMutableSet()
        result.addAll(deletedMessages)
        this.deletedMessages = result.toList()
    }

    fun hasChanges(): Boolean {
        return !addedMessages.isEmpty() || !updatedMessages.isEmpty() || !deletedMessages.isEmpty()
    }

    override fun toString(): String {
        val sb = StringBuilder("MessageCacheUpsertResults{")
        sb.append("collectionEventSource=").append(collectionEventSource)
        sb.append(", addedMessages=").append(addedMessages)
        sb.append(", updatedMessages=").append(updatedMessages)
        sb.append(", deletedMessages=").append(deletedMessages)
        sb.append('}')
        return sb.toString()
    }

    init {
        this.deletedMessages = deletedMessages
    }
}
