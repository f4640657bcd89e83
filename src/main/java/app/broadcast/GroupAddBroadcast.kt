/*
 * Tells a group channel handler that the held channel was entered; a non-GroupChannel makes the
 * cast throw.
 */
package app.broadcast

import app.callbacks.GroupChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel

internal class GroupAddBroadcast(private val channel: BaseChannel) : (GroupChannelHandler) -> Unit {
    override fun invoke(it: GroupChannelHandler) {
        it.onChannelEntered(channel as GroupChannel)
    }
}
