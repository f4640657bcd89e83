package channel.query

import app.api.ApiEndpoint
import app.concurrency.encodeUrl
import app.request.QueryRequest

class GroupChannelRequest(
    private val channelUrl: String,
    private val isDistinct: Boolean,
    private val showLatestMessage: Boolean
) : QueryRequest {
    override var pending: Boolean = false
    /**
     * The path template depends on isDistinct; the channel URL is encoded before being inserted.
     */
    override val url: String = ApiEndpoint.GROUPCHANNELS_CHANNELURL.url(isDistinct).format(channelUrl.encodeUrl())
    override val isExcluded: Boolean = !isDistinct

    override fun getParams(): Map<String, String> {
        // Member, read-receipt and delivery-receipt data are always requested; only the latest
        // message is optional.
        return mapOf(
            "member" to "true",
            "show_read_receipt" to "true",
            "show_delivery_receipt" to "true",
            "show_latest_message" to showLatestMessage.toString()
        )
    }
}
