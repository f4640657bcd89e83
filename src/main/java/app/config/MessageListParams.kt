/*
 * Extends BaseMessageListParams with a reply type and a subchannel flag, and uses the reply type
 * to narrow which messages accept() lets through after the base checks pass. The companion factory
 * builds a one-directional query for MessageSync. The two copy methods rebuild an instance from
 * the current state, and only the parameterised one resolves filters together with the custom
 * type. The file-level extensions derive a copy with a reset payload filter and a short range
 * label for logs.
 */
package app.config

import app.concurrency.ValueResolver
import app.groupchannel.MessageType
import app.log.Logger
import app.message.BaseMessage
import app.message.ReplyType
import app.sync.MessageSync.Direction
import message.filter.MessagePayloadFilter

class MessageListParams : BaseMessageListParams {
    /**
     * The default NONE makes accept() drop every reply, which is any message with parentMessageId
     * above zero, unless the caller changes it.
     */
    var replyType: ReplyType = ReplyType.NONE
    /**
     * Outside this class it can only be set through the internal constructor or copy.
     */
    var showSubchannelMessagesOnly: Boolean = false
        private set

    companion object {

        /**
         * Only one side of the range is filled: Direction.PREV with 30 gives [30, 0],
         * Direction.NEXT gives [0, 30], and any other direction gives [0, 0].
         */
        internal fun create(direction: Direction, maxResultSize: Int) : MessageListParams {
            return MessageListParams().apply {
                previousResultSize = if (direction == Direction.PREV) maxResultSize else 0
                nextResultSize = if (direction == Direction.NEXT) maxResultSize else 0
                isInclusiveStart = true
                // Clearing both filter lists and choosing MessageType.ALL, ReplyType.ALL and the
                // default payload filter makes the query as wide as possible, unlike the
                // no-argument constructor, whose replyType is NONE.
                filters = null
                hintFilters = null
                updateMessageTypeFilter(MessageType.ALL)
                replyType = ReplyType.ALL
                updateMessagePayloadFilter(MessagePayloadFilter.createDefault())
            }
        }
    }

    constructor() : super()

    internal constructor(
        previousResultSize: Int,
        nextResultSize: Int,
        messageTypeFilter: MessageType?,
        filters: Collection<String>?,
        hintFilters: List<String>?,
        isInclusiveStart: Boolean,
        isInclusiveEnd: Boolean,
        messagePayloadFilter: MessagePayloadFilter,
        replyType: ReplyType,
        showSubchannelMessagesOnly: Boolean
    ) : super(
        previousResultSize,
        nextResultSize,
        messageTypeFilter,
        filters,
        hintFilters,
        isInclusiveStart,
        isInclusiveEnd,
        messagePayloadFilter
    ) {
        this.replyType = replyType
        this.showSubchannelMessagesOnly = showSubchannelMessagesOnly
    }

    /**
     * These helpers read only their arguments and not this instance's settings; for createdAt
     * values [5, 7, 7] and ts 7 this returns 1.
     */
    internal fun countNotEqual(messages: List<BaseMessage>, ts: Long): Int {
        return messages.count { it.createdAt != ts }
    }

    /**
     * Both comparisons are strict, so a message created exactly at ts counts in neither: for [5,
     * 7, 9] and ts 7, greater and less each return 1.
     */
    internal fun countGreaterThan(messages: List<BaseMessage>, ts: Long): Int {
        return messages.count { it.createdAt > ts }
    }

    internal fun countLessThan(messages: List<BaseMessage>, ts: Long): Int {
        return messages.count { it.createdAt < ts }
    }

    internal override fun accepts(message: BaseMessage): Boolean {
        // The base checks run first and short-circuit, so the reply type is tested only on
        // messages they accept.
        if (!super.accepts(message)) return false
        // ALL and any other value fall through to the else branch and accept the message.
        when (replyType) {
            ReplyType.NONE -> {
                if (message.parentMessageId > 0L) {
                    Logger.log("++ Message's replyType($replyType) doesn't match. parentMessageId: ${message.parentMessageId}")
                    return false
                }
            }
            // Top-level messages pass, and so do replies flagged isReplyToChannel; other replies
            // are rejected.
            ReplyType.ONLY_REPLY_TO_CHANNEL -> {
                if (message.parentMessageId > 0L && !message.isReplyToChannel) {
                    Logger.log("++ Message's replyType($replyType) doesn't match. parentMessageId: ${message.parentMessageId}, isReplyToChannel: ${message.isReplyToChannel}")
                    return false
                }
            }
            else -> {}
        }
        return true
    }

    override fun toString(): String {
        return "MessageListParams(replyType=$replyType, showSubchannelMessagesOnly=$showSubchannelMessagesOnly) ${super.toString()}"
    }

    /**
     * The custom type is not passed to this constructor, unlike the parameterised copy.
     */
    internal fun copy(): MessageListParams {
        // filters and hintFilters are passed as held, while the parameterised copy wraps them with
        // toMutableList.
        return MessageListParams(
            previousResultSize,
            nextResultSize,
            messageTypeFilter,
            filters,
            hintFilters,
            isInclusiveStart,
            isInclusiveEnd,
            messagePayloadFilter,
            replyType,
            showSubchannelMessagesOnly
        )
    }

    /**
     * Each argument defaults to this instance's value, so copy(nextResultSize = 0) changes only
     * that field.
     */
    internal fun copy(
        previousResultSize: Int = this.previousResultSize,
        nextResultSize: Int = this.nextResultSize,
        messageTypeFilter: MessageType = this.messageTypeFilter,
        customType: String? = this.customType,
        filters: Collection<String>? = this.filters,
        hintFilters: List<String>? = this.hintFilters,
        isInclusiveStart: Boolean = this.isInclusiveStart,
        isInclusiveEnd: Boolean = this.isInclusiveEnd,
        messagePayloadFilter: MessagePayloadFilter = this.messagePayloadFilter,
        replyType: ReplyType = this.replyType,
        showSubchannelMessagesOnly: Boolean = this.showSubchannelMessagesOnly
    ): MessageListParams {
        return MessageListParams().apply {
            this.previousResultSize = previousResultSize
            this.nextResultSize = nextResultSize
            updateMessageTypeFilter(messageTypeFilter)
            // A null list stays null, and a non-null one goes into a new mutable list.
            this.hintFilters = hintFilters?.toMutableList()
            this.isInclusiveStart = isInclusiveStart
            this.isInclusiveEnd = isInclusiveEnd
            // The payload filter is set through its own copy() and not assigned directly.
            updateMessagePayloadFilter(messagePayloadFilter.copy())
            this.replyType = replyType
            this.showSubchannelMessagesOnly = showSubchannelMessagesOnly
            // Filters and custom type are resolved together from the current and requested values. The
            // current side uses currentFilters rather than filters.
            val (resolvedFilters, resolvedCustomType) = ValueResolver.resolve(
                this@MessageListParams.currentFilters,
                filters,
                this@MessageListParams.customType,
                customType
            )
            // A null result leaves the new instance's default, so a null filter or custom type never
            // overwrites it.
            if (resolvedFilters != null) {
                this.filters = resolvedFilters.toMutableList()
            }
            if (resolvedCustomType != null) {
                this.customType = resolvedCustomType
            }
        }
    }
}

/**
 * Built on the no-argument copy(), so the custom type is not carried over, and then the payload
 * filter is reset to the default.
 */
internal val MessageListParams.copyWithDefaultPayloadFilter: MessageListParams
    get() {
        val messageListParams = copy()
        messageListParams.updateMessagePayloadFilter(MessagePayloadFilter.createDefault())
        return messageListParams
    }

/**
 * For previousResultSize 30 and nextResultSize 0 this gives "[30, 0]".
 */
internal fun MessageListParams.toRangeString() = "[$previousResultSize, $nextResultSize]"
