package command

import com.google.gson.JsonObject
import protocol.CommandType

/**
 * Represents the class corresponding to `READ` send command
 */
internal class ChannelReadCommand(private val channelUrl: String) : SbCommand(CommandType.READ) {
    override fun buildBody(): JsonObject {
       // The body carries only the channel URL; buildPayload adds req_id.
       return JsonObject().also { it.addProperty("channel_url", channelUrl)}
    }
}
