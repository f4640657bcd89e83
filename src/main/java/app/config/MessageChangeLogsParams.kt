/*
 * Holds a payload filter and a reply type for message change-log requests, and from derives them
 * from optional list params.
 */
package app.config

import app.message.ReplyType
import message.filter.MessagePayloadFilter

internal data class MessageChangeLogsParams(
    var messagePayloadFilter: MessagePayloadFilter = MessagePayloadFilter(),
    val replyType: ReplyType = ReplyType.NONE,
) {
    init {
        // keep an own copy of the given filter
        this.messagePayloadFilter = messagePayloadFilter.copy()
    }

    companion object {
        /**
         * Always starts from a default filter instead of the params' filter. The reply type falls
         * back to ALL, not the constructor's NONE.
         */
        fun from(params: MessageListParams? = null): MessageChangeLogsParams {
            val filter = MessagePayloadFilter.createDefault()
            val replyType = params?.replyType ?: ReplyType.ALL
            return MessageChangeLogsParams(filter, replyType)
        }
    }
}
