/*
 * Relays each channel-event callback to an optional delegate, so subclasses override only the
 * callbacks they need and the rest pass through unchanged. With a null delegate, every forwarded
 * callback does nothing.
 */
package app.broadcast

import app.callbacks.ChannelHandlerAdapter
import app.datasource.UpsertResult
import app.groupchannel.BaseChannel
import app.message.BaseMessage

internal abstract class ForwardingChannelHandler(val delegate: ChannelEventHandler? = null) : ChannelHandlerAdapter(), ChannelEventHandler {
    override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
        delegate?.onMessageReceived(channel, message)
    }

    override fun onChannelChanged(channel: BaseChannel) {
        delegate?.onChannelChanged(channel)
    }

    override fun onMessageCanceled(message: BaseMessage) {
        delegate?.onMessageCanceled(message)
    }

    override fun onMessageUpserted(result: UpsertResult) {
        delegate?.onMessageUpserted(result)
    }

    override fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {
        delegate?.onMessageUpdated(channel, message)
    }

    /**
     * This callback has no delegate counterpart, so read events go nowhere unless a subclass
     * overrides it.
     */
    open fun onMessagesRead(channel: BaseChannel, timestamp: Long) {
    }
}
