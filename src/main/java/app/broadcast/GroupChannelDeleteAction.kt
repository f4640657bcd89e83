package app.broadcast

import app.callbacks.GroupChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel

internal class GroupChannelDeleteAction(private val channel: BaseChannel) : (GroupChannelHandler) -> Unit {
    override fun invoke(it: GroupChannelHandler) {
        // Wraps the single channel in a one-element list for the handler.
        it.onChannelsCreated(listOf(channel as GroupChannel))
    }
}
