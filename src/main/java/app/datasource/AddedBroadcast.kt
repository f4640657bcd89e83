/*
 * Notification that calls onChannelChanged on a ChannelListener with the captured channel.
 */
package app.datasource

import app.groupchannel.BaseChannel

internal class AddedBroadcast(private val channel: BaseChannel) : (ChannelListener) -> Unit {
    override fun invoke(listener: ChannelListener) {
        listener.onChannelChanged(channel)
    }
}
