package command

import app.broadcast.ChannelEvent
import app.broadcast.ChannelEventCategory
import app.sdk.AppContext
import protocol.CommandType

internal class SyncEvent(context: AppContext, payload: String) :
    ReceiveCommand(CommandType.SYEV, payload) {
    val cache = ChannelEvent(context, json)
    /**
     * Every sync event is acknowledged except CHANNEL_DELETED.
     */
    override fun isAckRequired(): Boolean = cache.category != ChannelEventCategory.CHANNEL_DELETED
}
