/*
 * Builds the FEDI body for a file message edit. It narrows params to FileMessageUpdateParams and
 * sends only the shared fields that MessageUpdateCommand.toJson writes, adding no keys of its own.
 */
package command

import app.message.MessageMetaArray
import app.config.FileMessageUpdateParams
import com.google.gson.JsonObject
import protocol.CommandType

/**
 * This represents the class corresponding to `FEDI` send command
 */
internal class FileMessageUpdateCommand(
    channelUrl: String,
    messageId: Long,
    private val fileMessageParams: FileMessageUpdateParams?,
    metaArrays: List<MessageMetaArray>?,
    addMode: Boolean,
    upsert: Boolean?
) : MessageUpdateCommand(
    commandType = CommandType.FEDI,
    channelUrl = channelUrl,
    messageId = messageId,
    updateParams = fileMessageParams,
    metaArrays = metaArrays,
    addMode = addMode,
    upsert = upsert
) {
    /**
     * toJson reads this getter, so these params supply the content and mention fields.
     */
    override val params: FileMessageUpdateParams?
        get() = fileMessageParams

    override fun buildBody(): JsonObject {
        return toJson()
    }
}
