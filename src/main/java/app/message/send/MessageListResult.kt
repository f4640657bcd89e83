package app.message.send

import app.message.BaseMessage

/**
 * Single class for results of methods related to MessageList in [MessageRepository].
 * a nullable value of hasNext and isContinuous are internal implementation detail
 */
class MessageListResult(
        val messages: List<BaseMessage>,
        val hasNext: Boolean? = null,
        val isContinuous: Boolean? = null
        ) {

    override fun toString(): String {
        return "messages: ${messages.size}, hasNext: $hasNext, isContinuous: $isContinuous"
    }

    /**
     * Value equality over all three fields. A null hasNext or isContinuous differs from false.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageListResult) return false

        if (messages != other.messages) return false
        if (hasNext != other.hasNext) return false
        if (isContinuous != other.isContinuous) return false

        return true
    }

    override fun hashCode(): Int {
        var result = messages.hashCode()
        // Null flags hash as 0, consistent with equals treating null as its own value.
        result = 31 * result + (hasNext?.hashCode() ?: 0)
        result = 31 * result + (isContinuous?.hashCode() ?: 0)
        return result
    }
}
