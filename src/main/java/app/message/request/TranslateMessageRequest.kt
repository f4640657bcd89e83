package app.message.request

import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.toRequestBody
import app.concurrency.encodeUrl
import api.Request
import network.ApiEndpoint
import com.google.gson.JsonObject
import http.RequestBody

/**
 * Asks for a translation of one existing message, identified by channel and messageId.
 */
internal class TranslateMessageRequest(
    isOpenChannel: Boolean,
    channelUrl: String,
    messageId: Long,
    private val targetLanguages: List<String>?
) : Request {
    override var isComplete = false

    /**
     * messageId follows the encoded channel URL in the endpoint template for both channel kinds.
     */
    override val url: String = if (isOpenChannel) {
        String.format(
            ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES_MESSAGEID_TRANSLATION.publicUrl(),
            channelUrl.encodeUrl(),
            messageId
        )
    } else {
        String.format(
            ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES_MESSAGEID_TRANSLATION.publicUrl(),
            channelUrl.encodeUrl(),
            messageId
        )
    }

    /**
     * Built on every read. target_langs is left out when targetLanguages is null or empty.
     */
    override val body: RequestBody
        get() = JsonObject().apply {
            putCollectionIfNotEmpty("target_langs", targetLanguages)
        }.toRequestBody()
}
