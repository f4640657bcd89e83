/*
 * Delivers the held message, with its channel, to a channel event handler as received.
 */
package app.broadcast

import app.groupchannel.BaseChannel
import app.message.BaseMessage

internal class ChannelDispatchAction(private val channel: BaseChannel, private val message: BaseMessage) : (ChannelEventHandler) -> Unit {
    override fun invoke(it: ChannelEventHandler) {
        it.onMessageReceived(channel, message)
    }
}
