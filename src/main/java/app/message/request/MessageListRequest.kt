/*
 * Builds the query for loading messages around a message id or timestamp in an open or group
 * channel. A positive parentMessageId narrows the query to one thread. params and repeatedParams
 * are getters that rebuild their maps from messageListParams on each read, so later changes to
 * that object show up in the next read. Single values go in params, while custom types and sender
 * ids go in repeatedParams. The concrete params class decides the reply-type setting.
 */
package app.message.request

import app.api.SyncMode
import app.concurrency.Either
import app.concurrency.encodeUrl
import app.concurrency.putIf
import app.concurrency.putIfNotNull
import app.concurrency.putPayloadFilter
import app.config.BaseMessageListParams
import app.config.MessageListParams
import app.config.ThreadMessageListParams
import app.endpoint.ApiEndpoint
import app.groupchannel.MessageType
import app.message.ReplyType
import app.request.ApiRequest
import app.message.send.customTypes
import app.message.send.inclusive
import app.message.send.messageType
import app.message.send.prevResultSize

internal class MessageListRequest(
    private val openChannel: Boolean,
    channelUrl: String,
    private val parentMessageId: Long,
    private val idOrTimestamp: Either<Long, Long>,
    private val messageListParams: BaseMessageListParams,
    val isIncludeDetails: Boolean = true,
    private val continuousMessages: Boolean = false,
    private val hasNextMessages: Boolean = false,
    override val okHttpType: SyncMode = SyncMode.DEFAULT,
) : ApiRequest {
    override val url = when (openChannel) {
        true -> ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES.publicUrl().format(channelUrl.encodeUrl())
        else -> ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES.publicUrl().format(channelUrl.encodeUrl())
    }

    override val repeatedParams: Map<String, Collection<String>?>
        get() = mutableMapOf<String, Collection<String>?>().apply {
            val customTypes = messageListParams.customTypes
            // hintFilters become a Set, so duplicate sender ids are sent once. The key is left out
            // when there are none.
            val senderIds = messageListParams.hintFilters?.toSet()
            if (!customTypes.isNullOrEmpty()) {
                put("custom_types", customTypes)
            }
            if (!senderIds.isNullOrEmpty()) {
                put("sender_ids", senderIds)
            }
        }

    override val isNotBackSync: Boolean = okHttpType != SyncMode.BACK_SYNC
    override var isLoading: Boolean = false

    override val params: Map<String, String>
        get() = mutableMapOf<String, String>().apply {
            put("is_sdk", "true")
            if (parentMessageId > 0L) {
                put("parent_message_id", parentMessageId.toString())
            }
            // Both cases hold a Long, so the Either case, not the value, picks the key: Success is
            // sent as message_id and Failure as message_ts.
            when (idOrTimestamp) {
                is Either.Success -> put("message_id", idOrTimestamp.value.toString())
                is Either.Failure -> put("message_ts", idOrTimestamp.value.toString())
            }
            put("prev_limit", messageListParams.prevResultSize.toString())
            put("next_limit", messageListParams.nextResultSize.toString())
            put("reverse", messageListParams.isReverse.toString())
            // include is true when inclusive is set or when both directions are requested. For
            // example, prevResultSize 20 with nextResultSize 20 gives "true" even without
            // inclusive, while 20 with 0 gives "false".
            put(
                "include",
                (messageListParams.inclusive || messageListParams.prevResultSize > 0 && messageListParams.nextResultSize > 0).toString()
            )
            // MessageType.ALL passes null here, so no message_type key is added; any other type
            // sends its value.
            putIfNotNull(
                "message_type", when (messageListParams.messageType) {
                    MessageType.ALL -> null
                    else -> messageListParams.messageType.value
                }
            )
            // Without custom types this sends the "*" wildcard. A real list goes only through
            // repeatedParams, never through params.
            if (messageListParams.customTypes.isNullOrEmpty()) {
                put("custom_types", "*")
            }
            putPayloadFilter(messageListParams.messagePayloadFilter)
            put("include_poll_details", "true")
            // MessageListParams sends its own reply type and adds show_subchannel_messages_only
            // only for open channels. ThreadMessageListParams always asks for ReplyType.ALL. Any
            // other BaseMessageListParams subclass adds no include_reply_type.
            when (messageListParams) {
                is MessageListParams -> {
                    put("include_reply_type", messageListParams.replyType.value)
                    if (messageListParams.showSubchannelMessagesOnly && openChannel) {
                        put("show_subchannel_messages_only", "true")
                    }
                }
                is ThreadMessageListParams -> {
                    put("include_reply_type", ReplyType.ALL.value)
                }
            }
            // Both checking flags are added only when true, so their value is always "true".
            putIf("checking_continuous_messages", continuousMessages.toString()) {
                continuousMessages
            }
            putIf("checking_has_next", hasNextMessages.toString()) {
                hasNextMessages
            }
        }
}
