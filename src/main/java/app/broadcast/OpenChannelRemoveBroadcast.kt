package app.broadcast

import app.callbacks.OpenChannelHandler
import app.groupchannel.BaseChannel

internal class OpenChannelRemoveBroadcast(private val channel: BaseChannel) : (OpenChannelHandler) -> Unit {
    override fun invoke(it: OpenChannelHandler) {
        // The handler is told by the channel's URL and type, as for any deleted channel.
        it.onChannelDeleted(channel.url, channel.channelType)
    }
}
