/*
 * Records how one message changed when it was written to the cache: the prior copy if there was
 * one, the new copy, and the kind of transition. Equality is by value, and toString gives a short
 * debug string.
 */
package app.datasource

import app.message.BaseMessage

internal class UpsertResult(
    val previousMessage: BaseMessage?,
    val upsertedMessage: BaseMessage,
    val type: UpsertType
) {
    val upsertedMessageRef: BaseMessage = upsertedMessage
    val typeValue: UpsertType = type

    /**
     * Prints as [TYPE] requestId[status] -> requestId[status]. When there is no previous message,
     * the left side reads null[null].
     */
    override fun toString(): String =
        "[$typeValue] " +
            "${previousMessage?.requestId}[${previousMessage?.sendingStatus}] -> " +
            "${upsertedMessageRef.requestId}[${upsertedMessageRef.sendingStatus}]"

    operator fun component2(): BaseMessage = upsertedMessageRef

    operator fun component3(): UpsertType = typeValue

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpsertResult) return false

        if (previousMessage != other.previousMessage) return false
        if (upsertedMessageRef != other.upsertedMessageRef) return false
        if (typeValue != other.typeValue) return false

        return true
    }

    /**
     * A null previous message contributes 0 to the hash.
     */
    override fun hashCode(): Int =
        ((previousMessage?.hashCode() ?: 0) * 31 + upsertedMessageRef.hashCode()) * 31 +
            typeValue.hashCode()

    enum class UpsertType {
        PENDING_CREATED,
        PENDING_TO_FAILED,
        PENDING_TO_SUCCEEDED,
        FAILED_TO_SUCCEEDED,
        FAILED_TO_PENDING,
        TRANSLATED,
        NOTHING
    }
}
