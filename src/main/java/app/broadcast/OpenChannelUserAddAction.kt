/*
 * Reports the held channel as entered to an open channel handler; non-OpenChannel values make the
 * cast throw.
 */
package app.broadcast

import app.callbacks.OpenChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.OpenChannel

internal class OpenChannelUserAddAction(private val channel: BaseChannel) : (OpenChannelHandler) -> Unit {
    override fun invoke(it: OpenChannelHandler) {
        it.onChannelEntered(channel as OpenChannel)
    }
}
