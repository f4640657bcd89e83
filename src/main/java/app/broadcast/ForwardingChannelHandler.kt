package app.broadcast

import app.callbacks.ChannelHandlerAdapter
import app.datasource.UpsertResult
import app.groupchannel.BaseChannel
import app.message.BaseMessage

/**
 * Passes each event to delegate; a null delegate turns every callback into a no-op.
 */
internal abstract class ForwardingChannelHandler(val delegate: ChannelEventHandler?) : ChannelHandlerAdapter(), ChannelEventHandler {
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

    /**
     * Read events stop here and never reach the delegate.
     */
    override fun onChannelRead(channel: BaseChannel, timestamp: Long) {
    }
}
