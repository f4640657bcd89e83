/*
 * Builds the gap check query for an open or group channel from two windows. The older window runs
 * from the oldest known message to the oldest synced one. The newer window runs from the latest
 * synced message to the latest known one. Filters from the message list params are sent as single
 * or repeated query values.
 */
package app.message.request

import app.concurrency.encodeUrl
import app.concurrency.putPayloadFilter
import app.config.HugeGapParams
import app.config.MessageListParams
import app.endpoint.ApiEndpoint
import app.groupchannel.ChannelType
import app.groupchannel.MessageType
import app.request.ApiRequest

/**
 * Asks the server whether the stretch between what a collection has synced and what it holds is too
 * large to fill page by page. The answer carries is_huge_gap and, when it is not, the messages on
 * both sides (prev_messages, next_messages) with their has-more and continuity flags.
 */
internal class HugeGapRequest(
    private val messageListParams: MessageListParams,
    private val hugeGapParams: HugeGapParams,
    private val cacheEnabled: Boolean,
    private val sessionKey: String?
) : ApiRequest {
    /**
     * The channel URL is URL-encoded before it fills the endpoint's format slot, and every type
     * other than OPEN uses the group endpoint.
     */
    override val url: String = when (hugeGapParams.channelType) {
        ChannelType.OPEN -> ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES_GAP
        else -> ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES_GAP
    }.publicUrl().format(hugeGapParams.channelUrl.encodeUrl())

    override val repeatedParams: Map<String, Collection<String>?>
        get() = mutableMapOf<String, Collection<String>?>().apply {
            messageListParams.currentFilters?.takeIf { it.isNotEmpty() }?.let { put("custom_types", it) }
            // Duplicate sender ids are dropped through toSet, so ["a","a","b"] sends a and b once
            // each.
            messageListParams.hintFilters?.takeIf { it.isNotEmpty() }?.let { put("sender_ids", it.toSet()) }
        }

    override val params: Map<String, String>
        get() = mutableMapOf<String, String>().apply {
            // Example: oldestMessageTs 100 and oldestSyncedTs 400 give prev_start_ts=100 and
            // prev_end_ts=400; the next window works the same way, from latestSyncedTs up to
            // latestMessageTs.
            put("prev_start_ts", hugeGapParams.oldestMessageTs.toString())
            put("prev_end_ts", hugeGapParams.oldestSyncedTs.toString())
            put("prev_cache_count", hugeGapParams.prevCacheCount.toString())
            put("next_start_ts", hugeGapParams.latestSyncedTs.toString())
            put("next_end_ts", hugeGapParams.latestMessageTs.toString())
            put("next_cache_count", hugeGapParams.nextCacheCount.toString())
            if (messageListParams.messageTypeFilter != MessageType.ALL) {
                put("message_type", messageListParams.messageTypeFilter.value)
            }
            // Together with the repeated custom_types above, exactly one form is sent: the list
            // when there are filters, "*" when there are none.
            if (messageListParams.currentFilters.isNullOrEmpty()) {
                put("custom_types", "*")
            }
            put("include_reply_type", messageListParams.replyType.value)
            putPayloadFilter(messageListParams.messagePayloadFilter)
            put("include_poll_details", "true")
            // Continuity is asked for only when the messages may go to the local cache.
            if (cacheEnabled) {
                put("checking_continuous_messages", "true")
            }
        }

    /**
     * The session key itself stays out of logs; only whether one is present is shown.
     */
    override fun toString(): String =
        "HugeGapRequest(params=$hugeGapParams, cacheEnabled=$cacheEnabled, hasSession=${sessionKey != null})"
}
