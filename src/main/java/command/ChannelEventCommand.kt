/*
 * Wraps a received SYEV payload and builds a ChannelEvent from its parsed JSON at construction, so
 * isAckRequired can read the category at once.
 */
package command

import app.broadcast.ChannelEvent
import app.broadcast.ChannelEventCategory
import app.sdk.AppContext
import protocol.CommandType

internal class ChannelEventCommand(context: AppContext, payload: String) :
    ReceiveCommand(CommandType.SYEV, payload) {
    val event = ChannelEvent(context, json)
    /**
     * Every sync event is acknowledged except CHANNEL_DELETED.
     */
    override fun isAckRequired(): Boolean = event.category != ChannelEventCategory.CHANNEL_DELETED
}
