/*
 * Describes an API call that translates one existing message: the endpoint is picked by channel
 * kind and formatted once at construction, and the body lists target languages.
 */
package app.message.request

import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.toRequestBody
import app.concurrency.encodeUrl
import app.request.ApiRequest
import app.endpoint.ApiEndpoint
import com.google.gson.JsonObject
import okhttp3.RequestBody

internal class TranslateMessageRequest(
    isOpenChannel: Boolean,
    channelUrl: String,
    messageId: Long,
    private val targetLanguages: List<String>?
) : ApiRequest {
    var isComplete = false

    /**
     * Both templates take the encoded channel URL first, then the message ID.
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

    override fun buildBody(): RequestBody =
        JsonObject().apply {
            // The body holds only target_langs, because channel kind and message ID travel in the
            // URL.
            putCollectionIfNotEmpty("target_langs", targetLanguages)
        }.toRequestBody()
}
