/*
 * Builds the JSON body of a request that sends a file message to an open or group channel. The
 * constructor takes every field of the message. url picks the open-channel or group-channel
 * messages endpoint from openChannel, using the URL-encoded channel URL. buildBody turns the
 * fields into a JsonObject and then into a RequestBody, while requestId and user fill the
 * ApiRequest overrides.
 */
package app.message.request

import app.concurrency.encodeUrl
import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.putIf
import app.concurrency.putValue
import app.concurrency.putStringIfNotEmpty
import app.concurrency.toRequestBody
import app.endpoint.ApiEndpoint
import app.groupchannel.MessageType
import com.google.gson.JsonObject
import com.google.gson.JsonArray
import app.message.AppleCriticalAlertOptions
import app.message.MentionType
import app.message.MessageMetaArray
import app.message.PushNotificationDeliveryOption
import app.request.ApiRequest
import app.user.CurrentUser
import app.message.UploadableFileUrlInfo
import okhttp3.RequestBody

internal class FileMessageRequest(
    private val openChannel: Boolean,
    override val requestId: String,
    val parentMessageId: Long,
    private val channelUrl: String,
    val fileUrl: String,
    val fileName: String?,
    val fileSize: Int,
    val fileType: String?,
    val customType: String?,
    val data: String?,
    val thumbnails: JsonArray?,
    val requireAuth: Boolean,
    val mentionType: MentionType?,
    val mentionedUserIds: List<String>?,
    val pushOption: PushNotificationDeliveryOption?,
    val metaArray: List<MessageMetaArray>?,
    val appleCriticalAlertOptions: AppleCriticalAlertOptions?,
    val replyToChannel: Boolean,
    val pinMessage: Boolean,
    val uploadableFileUrlInfoList: List<UploadableFileUrlInfo>,
    override val user: CurrentUser?,
) : ApiRequest {
    /**
     * The endpoint is chosen once at construction, and the channel URL is encoded before it is
     * formatted into the endpoint template.
     */
    override val url: String = when (openChannel) {
        true -> ApiEndpoint.OPENCHANNELS_CHANNELURL_MESSAGES.publicUrl().format(channelUrl.encodeUrl())
        else -> ApiEndpoint.GROUPCHANNELS_CHANNELURL_MESSAGES.publicUrl().format(channelUrl.encodeUrl())
    }

    override fun buildBody(): RequestBody {
        val json = JsonObject().apply {
            addProperty("message_type", MessageType.FILE.value)
            putValue("user_id", user?.userId)
            putStringIfNotEmpty("req_id", requestId)
            // parentMessageId and fileSize treat zero or less as "absent". For example,
            // parentMessageId = 0 fails the predicate and adds no parent_message_id, so a threaded
            // reply needs a positive id.
            putIf("parent_message_id", parentMessageId) { parentMessageId > 0L }
            addProperty("url", fileUrl)
            putValue("file_name", fileName)
            putIf("file_size", fileSize) { fileSize > 0 }
            putValue("file_type", fileType)
            putValue("custom_type", customType)
            putValue("data", data)
            putValue("thumbnails", thumbnails)
            // require_auth, reply_to_channel and pin_message are added only as true. A false flag
            // leaves its key out instead of sending false.
            putIf("require_auth", true) { requireAuth }
            putValue("mention_type", mentionType?.value)
            // mentioned_user_ids depends on the mention type being USERS. With any other type, or
            // a null mentionType, a given id list is dropped.
            if (mentionType == MentionType.USERS) {
                putCollectionIfNotEmpty("mentioned_user_ids", mentionedUserIds)
            }
            // Only the SUPPRESS delivery option produces a key, sent as "suppress". Any other
            // option, or null, adds nothing.
            putIf("push_option", "suppress") { pushOption == PushNotificationDeliveryOption.SUPPRESS }
            // Each meta array entry is converted with toJson in list order, and a null list maps
            // to null.
            putValue("sorted_metaarray", metaArray?.map { it.toJson() })
            putValue("apple_critical_alert_options", appleCriticalAlertOptions)
            putIf("reply_to_channel", true) { replyToChannel }
            putIf("pin_message", true) { pinMessage }
            // Each uploadable file URL info is converted with its own toJson, keeping list order.
            putCollectionIfNotEmpty("files", uploadableFileUrlInfoList.map { it.toJson() })
        }
        return json.toRequestBody()
    }
}
