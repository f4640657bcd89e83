package app.config

import app.groupchannel.MessageType
import message.filter.MessagePayloadFilter

class ThreadMessageListParams : BaseMessageListParams {

    constructor() : super()

    /** The page size: replies after the given timestamp, none before it. */
    var limit: Int
        get() = nextResultSize
        set(value) {
            previousResultSize = 0
            nextResultSize = value
        }

    /** Set by the app; thread listing asks for every reply type whatever it holds. */
    var includeReplies: Boolean = false

    override fun toString(): String {
        return "ThreadMessageListParams() ${super.toString()}"
    }

    /**
     * Unlike MessageListParams.copy, filters are taken as given, with no custom type resolution. A null
     * list stays null.
     */
    internal fun copy(
        previousResultSize: Int = this.previousResultSize,
        nextResultSize: Int = this.nextResultSize,
        messageTypeFilter: MessageType = this.messageTypeFilter,
        filters: Collection<String>? = this.filters,
        hintFilters: List<String>? = this.hintFilters,
        isInclusiveStart: Boolean = this.isInclusiveStart,
        isInclusiveEnd: Boolean = this.isInclusiveEnd,
        messagePayloadFilter: MessagePayloadFilter = this.messagePayloadFilter
    ): ThreadMessageListParams {
        return ThreadMessageListParams().apply {
            this.previousResultSize = previousResultSize
            this.nextResultSize = nextResultSize
            updateMessageTypeFilter(messageTypeFilter)
            // Each list is rebuilt with toMutableList, so the copy doesn't share a list with this
            // instance.
            this.filters = filters?.toMutableList()
            this.hintFilters = hintFilters?.toMutableList()
            this.isInclusiveStart = isInclusiveStart
            this.isInclusiveEnd = isInclusiveEnd
            updateMessagePayloadFilter(messagePayloadFilter.copy())
        }
    }
}
