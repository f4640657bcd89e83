package app.config

import message.filter.MessagePayloadFilter

/**
 * Same as copy(), but with the payload filter reset to the default.
 */
internal val MessageListParams.copyWithDefaultPayloadFilter: MessageListParams
    get() {
        val messageListParams = copy()
        messageListParams.updateMessagePayloadFilter(MessagePayloadFilter.createDefault())
        return messageListParams
    }

/**
 * Previous 20 and next 0 render as "[20, 0]".
 */
internal fun MessageListParams.toRangeString() = "[$previousResultSize, $nextResultSize]"
