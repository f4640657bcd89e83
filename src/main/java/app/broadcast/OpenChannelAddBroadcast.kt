/*
 * Reports the held channel as entered to an open channel handler, uncast.
 */
package app.broadcast

import app.callbacks.OpenChannelHandler
import app.groupchannel.BaseChannel

internal class OpenChannelAddBroadcast(private val channel: BaseChannel) : (OpenChannelHandler) -> Unit {
    override fun invoke(it: OpenChannelHandler) {
        it.onChannelEntered(channel)
    }
}
