/*
 * Describes a request for one group channel by URL. The endpoint path depends on isInternal, and
 * the query always asks for members and read and delivery receipts.
 */
package channel.query

import app.endpoint.ApiEndpoint
import app.concurrency.encodeUrl
import app.request.ApiRequest

class GroupChannelRequest(
    private val channelUrl: String,
    private val isInternal: Boolean,
    private val showLatestMessage: Boolean
) : ApiRequest {
    override var isLoading: Boolean = false
    /**
     * The path template depends on isInternal; the channel URL is encoded before being inserted.
     */
    override val url: String = ApiEndpoint.GROUPCHANNELS_CHANNELURL.url(isInternal).format(channelUrl.encodeUrl())
    /**
     * Always the opposite of isInternal.
     */
    val isExcluded: Boolean = !isInternal

    /**
     * Rebuilt on each access, with showLatestMessage sent as "true" or "false".
     */
    override val params: Map<String, String> get() {
        return mapOf(
            "member" to "true",
            "show_read_receipt" to "true",
            "show_delivery_receipt" to "true",
            "show_latest_message" to showLatestMessage.toString()
        )
    }
}
