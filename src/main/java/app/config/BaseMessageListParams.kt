/*
 * Holds the settings of a message list query and tests single messages against them. The
 * custom-type filter is the filters list when set, else the single customType. Senders are matched
 * by user id against hintFilters. accepts applies the type, custom-type and sender checks in that
 * order.
 */
package app.config

import app.groupchannel.MessageType
import app.message.BaseMessage
import message.filter.MessagePayloadFilter

/**
 * What a message list query asks for: how many messages before and after the starting point,
 * which types, custom types ([filters], or the single [customType]) and senders ([hintFilters]), and
 * which payload parts.
 */
abstract class BaseMessageListParams {
    /**
     * By default 20 messages before the starting point and none after it.
     */
    var previousResultSize: Int = 20
    var nextResultSize: Int = 0
    /**
     * Changed only by the full constructor or updateMessageTypeFilter.
     */
    var messageTypeFilter: MessageType = MessageType.ALL
        private set
    /**
     * Takes precedence over customType whenever it is non-null, even if it is empty.
     */
    var filters: Collection<String>? = null
    var customType: String? = null
    /**
     * Matched against the sender's user id in accepts.
     */
    var hintFilters: List<String>? = null
    var isInclusiveStart: Boolean = false
    var isInclusiveEnd: Boolean = false
    var messagePayloadFilter: MessagePayloadFilter = MessagePayloadFilter()
    /** Newest first when true. */
    var reverse: Boolean = false
    val isReverse: Boolean
        get() = reverse

    /** The custom types the query filters on: the list, else the single custom type. */
    val currentFilters: Collection<String>?
        get() = filters ?: customType?.let { listOf(it) }

    /**
     * Keeps all defaults.
     */
    constructor()

    constructor(
        previousResultSize: Int,
        nextResultSize: Int,
        messageTypeFilter: MessageType?,
        filters: Collection<String>?,
        hintFilters: List<String>?,
        isInclusiveStart: Boolean,
        isInclusiveEnd: Boolean,
        messagePayloadFilter: MessagePayloadFilter
    ) {
        this.previousResultSize = previousResultSize
        this.nextResultSize = nextResultSize
        // A null type means every type. customType and reverse are not set here and keep their
        // defaults.
        this.messageTypeFilter = messageTypeFilter ?: MessageType.ALL
        this.filters = filters
        this.hintFilters = hintFilters
        this.isInclusiveStart = isInclusiveStart
        this.isInclusiveEnd = isInclusiveEnd
        this.messagePayloadFilter = messagePayloadFilter
    }

    fun updateMessageTypeFilter(messageTypeFilter: MessageType) {
        this.messageTypeFilter = messageTypeFilter
    }

    fun updateMessagePayloadFilter(messagePayloadFilter: MessagePayloadFilter) {
        this.messagePayloadFilter = messagePayloadFilter
    }

    /** True when the message matches the type, custom-type and sender filters. */
    internal open fun accepts(message: BaseMessage): Boolean {
        // Every MessageType case is listed, so adding a type breaks the build here until it is
        // handled.
        val typeOk = when (messageTypeFilter) {
            MessageType.ALL -> true
            MessageType.USER -> message is app.message.UserMessage
            MessageType.FILE -> message is app.message.FileMessage
            MessageType.ADMIN -> message is app.message.AdminMessage
        }
        if (!typeOk) return false
        val customTypes = currentFilters
        // An empty or null list means no custom-type filter, and "*" matches every type. With
        // ["a", "b"], a message of custom type "c" or with none is rejected.
        if (!customTypes.isNullOrEmpty() && !customTypes.contains("*") && message.customType !in customTypes) return false
        val senders = hintFilters
        // When sender ids are given, a message without a sender is rejected.
        if (!senders.isNullOrEmpty() && message.sender?.userId !in senders) return false
        return true
    }

    override fun toString(): String =
        "BaseMessageListParams(previousResultSize=$previousResultSize, nextResultSize=$nextResultSize, " +
            "messageTypeFilter=$messageTypeFilter, customTypes=$currentFilters, senderUserIds=$hintFilters, " +
            "isInclusiveStart=$isInclusiveStart, isInclusiveEnd=$isInclusiveEnd, messagePayloadFilter=$messagePayloadFilter)"
}
