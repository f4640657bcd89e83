/*
 * Builds the MACK body acknowledging one message by channel URL and message id.
 */
package command

import com.google.gson.JsonObject
import protocol.CommandType

/**
 * MACK Command
 */
internal class MessageAckCommand(
    val channelUrl: String,
    val messageId: Long,
) : SbCommand(CommandType.MACK) {

    override fun buildBody(): JsonObject = JsonObject().apply {
        addProperty("channel_url", channelUrl)
        addProperty("msg_id", messageId)
    }
}
