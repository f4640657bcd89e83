package app.broadcast

import app.callbacks.GroupChannelHandler
import app.groupchannel.BaseChannel

internal class GroupChannelDeleteAction(private val channel: BaseChannel) : (GroupChannelHandler) -> Unit {
    override fun invoke(it: GroupChannelHandler) {
        // The handler is told by the channel's URL and type, as for any deleted channel.
        it.onChannelDeleted(channel.url, channel.channelType)
    }
}
