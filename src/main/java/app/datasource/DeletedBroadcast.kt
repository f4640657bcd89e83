/*
 * Notification that calls onChannelDeleted on a ChannelListener with the captured channel.
 */
package app.datasource

import app.groupchannel.BaseChannel

internal class DeletedBroadcast(private val channel: BaseChannel) : (ChannelListener) -> Unit {
    override fun invoke(listener: ChannelListener) {
        listener.onChannelDeleted(channel)
    }
}
