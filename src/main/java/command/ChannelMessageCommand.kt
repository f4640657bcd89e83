/*
 * Serves as the shared base for outgoing channel message commands. It holds the message fields,
 * and buildJson turns them into a request object in which most optional keys appear only under a
 * condition.
 */
package command

import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.putIf
import app.concurrency.putValue
import app.concurrency.toJsonArray
import app.message.AppleCriticalAlertOptions
import app.message.MentionType
import app.message.MessageMetaArray
import app.message.PushNotificationDeliveryOption
import com.google.gson.JsonObject
import protocol.CommandType

internal sealed class ChannelMessageCommand(
    type: CommandType,
    requestId: String?,
    val parentMessageId: Long,
    val channelUrl: String,
    val data: String?,
    val customType: String?,
    val mentionType: MentionType?,
    val mentionedUserIds: List<String>?,
    val pushOption: PushNotificationDeliveryOption?,
    val metaArrays: List<MessageMetaArray>?,
    val appleCriticalAlertOptions: AppleCriticalAlertOptions?,
    val replyToChannel: Boolean,
    val pinMessage: Boolean,
) : SbCommand(type, requestId) {
    fun buildJson(): JsonObject = JsonObject().apply {
        // Only a positive id is sent, so 0 or a negative value means the message has no parent.
        putIf("parent_message_id", parentMessageId) { parentMessageId > 0 }
        addProperty("channel_url", channelUrl)
        // Gson's addProperty stores a null string as JSON null, so data and custom_type are always
        // present even when unset.
        addProperty("data", data)
        addProperty("custom_type", customType)
        putValue("mention_type", mentionType?.value)
        // Mentioned user ids are sent only for the USERS mention type, and only when the list is
        // non-empty.
        if (mentionType == MentionType.USERS) {
            putCollectionIfNotEmpty("mentioned_user_ids", mentionedUserIds)
        }
        // Each meta array is serialized through its own toJson into one JSON array.
        if (!metaArrays.isNullOrEmpty()) {
            val list = metaArrays.map(MessageMetaArray::toJson)
            add("metaarray", list.toJsonArray())
        }
        // Only the SUPPRESS option writes push_option; every other option, null included, omits
        // the key.
        putIf("push_option", "suppress") { pushOption == PushNotificationDeliveryOption.SUPPRESS }
        if (!metaArrays.isNullOrEmpty()) {
            val list = metaArrays.map(MessageMetaArray::toJson)
            add("metaarray", list.toJsonArray())
        }
        if (appleCriticalAlertOptions != null) {
            add("apple_critical_alert_options", appleCriticalAlertOptions.toJsonObject())
        }
        // Both flags are written only when true, so a false value is never sent.
        putIf("reply_to_channel", replyToChannel) { replyToChannel }
        putIf("pin_message", pinMessage) { pinMessage }
    }
}
