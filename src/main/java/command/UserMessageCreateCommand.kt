/*
 * Builds the MESG body for sending a user message: buildBody starts from the parent's buildJson,
 * which holds the shared channel message fields, then adds the text, translation targets, silent
 * flag, poll id and mention template. The optional fallback factory is exposed as fallbackCall.
 */
package command

import app.message.MentionType
import app.message.MessageMetaArray
import app.message.AppleCriticalAlertOptions
import app.message.PushNotificationDeliveryOption
import com.google.gson.JsonObject
import app.concurrency.putCollectionIfNotEmpty
import app.concurrency.putIf
import app.concurrency.putValue
import protocol.CommandType

/**
 * This represents the class corresponding to `MESG` send command
 */
internal class UserMessageCreateCommand(
    requestId: String,
    parentMessageId: Long,
    channelUrl: String,
    private val message: String,
    data: String?,
    customType: String?,
    mentionType: MentionType?,
    private val mentionedMessageTemplate: String?,
    mentionedIds: List<String>?,
    pushOption: PushNotificationDeliveryOption?,
    metaArrays: List<MessageMetaArray>?,
    private val targetLangs: List<String?>?,
    private val silent: Boolean = false,
    criticalAlertOptions: AppleCriticalAlertOptions?,
    private val pollId: Long?,
    replyToChannel: Boolean,
    pinMessage: Boolean,
    fallback: CommandFactory? = null
) : ChannelMessageCommand(
    type = CommandType.MESG,
    requestId = requestId,
    parentMessageId = parentMessageId,
    channelUrl = channelUrl,
    data = data,
    customType = customType,
    mentionType = mentionType,
    mentionedUserIds = mentionedIds,
    pushOption = pushOption,
    metaArrays = metaArrays,
    appleCriticalAlertOptions = criticalAlertOptions,
    replyToChannel = replyToChannel,
    pinMessage = pinMessage,
) {
    /**
     * Overrides the base's null default with the factory given, which SendableMessageFactory sets
     * only when useFallbackApi is on.
     */
    override var fallbackCall: CommandFactory? = fallback

    override fun buildBody(): JsonObject {
        return super.buildJson().apply {
            addProperty("message", message)
            putCollectionIfNotEmpty("target_langs", targetLangs)
            // silent is written through putIf with isSilent() as the condition; both builders in
            // SendableMessageFactory pass false.
            putIf("silent", silent) { isSilent() }
            putValue("poll_id", pollId)
            putValue("mentioned_message_template", mentionedMessageTemplate)
        }
    }

    /**
     * Serves as the condition for putIf in buildBody.
     */
    fun isSilent(): Boolean {
        return silent
    }
}
