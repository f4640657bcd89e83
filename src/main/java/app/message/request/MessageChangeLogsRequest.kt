/*
 * Builds the query for fetching message change logs in an open or group channel. url picks the
 * endpoint from openChannel. params is a getter, so every read builds a fresh map from the cursor,
 * reply type and payload filter. isNotBackSync is true for every SyncMode except BACK_SYNC.
 */
package app.message.request

import app.api.SyncMode
import app.concurrency.Either
import app.concurrency.encodeUrl
import app.concurrency.putIfNotNull
import app.concurrency.putPayloadFilter
import app.endpoint.ApiEndpoint
import app.message.ReplyType
import app.request.ApiRequest
import message.filter.MessagePayloadFilter

internal class MessageChangeLogsRequest(
    openChannel: Boolean,
    channelUrl: String,
    private val tokenOrTimestamp: Either<String, Long>,
    private val messagePayloadFilter: MessagePayloadFilter,
    private val replyType: ReplyType,
    override val okHttpType: SyncMode,
) : ApiRequest {
    override val url = when (openChannel) {
        true -> ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES_CHANGELOGS.publicUrl().format(channelUrl.encodeUrl())
        else -> ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES_CHANGELOGS.publicUrl().format(channelUrl.encodeUrl())
    }

    override val isNotBackSync: Boolean = okHttpType != SyncMode.BACK_SYNC
    override var isLoading: Boolean = false

    override val params: Map<String, String>
        get() = hashMapOf<String, String>().apply {
            // The Either picks the cursor: a Success token goes out as token, and a Failure
            // timestamp goes out as change_ts. Only one of the two is sent.
            when (tokenOrTimestamp) {
                is Either.Success -> putIfNotNull("token", tokenOrTimestamp.value)
                is Either.Failure -> put("change_ts", tokenOrTimestamp.value.toString())
            }
            put("include_reply_type", replyType.value)
            putPayloadFilter(messagePayloadFilter)
            put("include_poll_details", "true")
        }
}
