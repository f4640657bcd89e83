/*
 * Reports the held channel as deleted to a base channel handler, passing its URL and type.
 */
package app.broadcast

import app.callbacks.BaseChannelHandler
import app.groupchannel.BaseChannel

internal class BroadcastRemoveAction(private val channel: BaseChannel) : (BaseChannelHandler) -> Unit {
    override fun invoke(it: BaseChannelHandler) {
        it.onChannelDeleted(channel.url, channel.channelType)
    }
}
