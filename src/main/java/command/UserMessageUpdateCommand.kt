/*
 * Builds the MEDI body for a user message edit: toJson writes the shared edit fields from the
 * narrowed params, then the message text and mention template are added on top.
 */
package command

import app.concurrency.putValue
import app.message.MessageMetaArray
import app.config.UserMessageUpdateParams
import com.google.gson.JsonObject
import protocol.CommandType

/**
 * This represents the class corresponding to `MEDI` send command
 */
internal class UserMessageUpdateCommand(
    channelUrl: String,
    messageId: Long,
    private val userMessageParams: UserMessageUpdateParams?,
    metaArrays: List<MessageMetaArray>?,
    addMode: Boolean,
    upsert: Boolean?
) : MessageUpdateCommand(
    commandType = CommandType.MEDI,
    channelUrl = channelUrl,
    messageId = messageId,
    updateParams = userMessageParams,
    metaArrays = metaArrays,
    addMode = addMode,
    upsert = upsert
) {
    /**
     * Narrows params to the user message type, backed by userMessageParams.
     */
    override val params: UserMessageUpdateParams?
        get() = userMessageParams

    override fun buildBody(): JsonObject {
        val body = toJson()

        // With null params both values written here are null, leaving the ids and any metaarray
        // block from toJson as the body's content.
        body.putValue("message", params?.message)
        body.putValue("mentioned_message_template", params?.mentionedMessageTemplate)

        return body
    }
}
