/*
 * Shared base for message edit commands. A subclass supplies params through the abstract getter
 * and calls toJson from its buildBody; toJson writes the channel URL, message id, the params'
 * content and mention fields, and an optional metaarray block, and the subclass adds its own keys
 * to the returned object.
 */
package command

import app.message.MentionType
import app.message.MessageMetaArray
import app.concurrency.putValue
import app.concurrency.toJsonArray
import app.config.BaseMessageUpdateParams
import com.google.gson.JsonObject
import protocol.CommandType

/**
 * This represents the abstract class of all the message update commands
 */
internal abstract class MessageUpdateCommand(
    commandType: CommandType,
    private val channelUrl: String,
    private val messageId: Long,
    private val updateParams: BaseMessageUpdateParams?,
    private val metaArrays: List<MessageMetaArray>?,
    private val addMode: Boolean,
    private val upsert: Boolean?
) : SbCommand(commandType) {
    abstract val params: BaseMessageUpdateParams?

    fun toJson(): JsonObject {
        val body = JsonObject()

        body.addProperty("channel_url", channelUrl)
        body.addProperty("msg_id", messageId)
        // Reads the overridden getter once, so all fields below come from one subclass-typed
        // object; a null params makes each of them null.
        val params = params

        body.putValue("data", params?.data)
        body.putValue("custom_type", params?.customType)
        body.putValue("mention_type", (params?.mentionType)?.value)
        // Mentioned user ids are sent only for USERS mentions; a null params makes this comparison
        // false.
        if (params?.mentionType == MentionType.USERS) {
            body.putValue("mentioned_user_ids", params?.mentionedUserIds)
        }

        if (!metaArrays.isNullOrEmpty()) {
            val metaarray = JsonObject().apply {
                add("array", metaArrays.map { it.toJson() }.toJsonArray())
                if (addMode) {
                    addProperty("mode", "add")
                } else {
                    addProperty("mode", "remove")
                }
                // upsert is written as the caller passes it, and left out when null.
                putValue("upsert", upsert)
            }
            body.add("metaarray", metaarray)
        }

        return body
    }
}
