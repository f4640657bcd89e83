/*
 * Builds the ENTR command body, which carries only the channel URL.
 */
package command

import com.google.gson.JsonObject
import protocol.CommandType

/**
 * ENTER
 */
internal class EnterChannelRequest(val channelUrl: String) : SbCommand(CommandType.ENTR) {
    override fun buildBody(): JsonObject = JsonObject().apply {
        addProperty("channel_url", channelUrl)
    }
}
