/*
 * Adds the admin message type under "type" to the JSON that every BaseMessage writes, so the
 * serialised form names its kind.
 */
package app.message

import app.broadcast.ChannelManager
import app.message.send.MessageType
import app.sdk.AppContext
import com.google.gson.JsonObject

/** A message sent by the server or an admin (ADMM); it has no sender. */
class AdminMessage internal constructor(context: AppContext, channelManager: ChannelManager, obj: JsonObject) : BaseMessage(context, channelManager, obj) {
    override fun toJson(): JsonObject = super.toJson().apply {
        addProperty("type", MessageType.ADMIN_MESSAGE.value)
    }
}
