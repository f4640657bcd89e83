/*
 * Builds the URL and body for sending a user message to an open or group channel. Both are
 * computed in the constructor from channel kind, current user, request ID and creation params, so
 * buildBody only converts the prebuilt JSON.
 */
package app.message.request

import app.config.UserMessageCreateParams
import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.putIf
import app.concurrency.putStringIfNotEmpty
import app.concurrency.putValue
import app.concurrency.toRequestBody
import app.concurrency.encodeUrl
import app.groupchannel.MessageType
import app.message.MentionType
import app.message.MessageMetaArray
import app.message.PushNotificationDeliveryOption
import app.request.ApiRequest
import app.endpoint.ApiEndpoint
import com.google.gson.JsonObject
import app.user.CurrentUser
import okhttp3.RequestBody

internal class UserMessageRequest(
    private val isOpenChannel: Boolean,
    private val channelUrl: String,
    override val requestId: String,
    params: UserMessageCreateParams,
    override val user: CurrentUser?
) : ApiRequest {
    override val url: String = String.format(
        if (isOpenChannel) ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES.publicUrl() else ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES.publicUrl(),
        channelUrl.encodeUrl()
    )

    /**
     * message_type is always the user type, while user_id depends on a current user that may be
     * null.
     */
    private val json: JsonObject = JsonObject().apply {
        addProperty("message_type", MessageType.USER.value)
        putValue("user_id", user?.userId)
        putStringIfNotEmpty("req_id", requestId)

        // The predicate keeps the parent ID only when it is above 0, so 0 or -1 leaves the key
        // out.
        putIf("parent_message_id", params.parentMessageId) { params.parentMessageId > 0 }
        addProperty("message", params.message)
        putValue("data", params.data)
        putValue("custom_type", params.customType)
        putValue("mention_type", params.mentionType.value)
        putValue("mentioned_message_template", params.mentionedMessageTemplate)

        // Mentioned user IDs are sent only for the USERS mention type, and other types add nothing
        // here.
        when (params.mentionType) {
            MentionType.USERS -> putCollectionIfNotEmpty("mentioned_user_ids", params.mentionedUserIds)
            else -> {}
        }

        // Only the SUPPRESS option is sent, as the string suppress, and any other option omits
        // push_option.
        putIf("push_option", "suppress") { params.pushNotificationDeliveryOption == PushNotificationDeliveryOption.SUPPRESS }
        putValue("sorted_metaarray", params.metaArrays?.map(MessageMetaArray::toJson))
        putValue("target_langs", params.translationTargetLanguages)
        putValue("apple_critical_alert_options", params.appleCriticalAlertOptions)

        // These flags are written as true only when set, never as false.
        putIf("reply_to_channel", true) { params.replyToChannel }
        putValue("poll_id", params.pollId)
        putIf("pin_message", true) { params.isPinnedMessage }
    }

    override fun buildBody(): RequestBody = json.toRequestBody()
}
