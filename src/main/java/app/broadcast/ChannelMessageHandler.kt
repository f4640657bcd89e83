/*
 * Defines a base handler in which each of the five overrides forwards its arguments unchanged to
 * the optional delegate. The other group channel callbacks it inherits are left for subclasses.
 * With no delegate these five calls do nothing. A subclass that overrides one of them without
 * calling super stops that event from reaching the delegate.
 */
package app.broadcast

import app.callbacks.GroupChannelHandler
import app.datasource.UpsertResult
import app.groupchannel.BaseChannel
import app.message.BaseMessage

/**
 * A group channel handler that is also a [ChannelEventHandler]: the channel manager sends it both
 * the group channel callbacks and the internal message events, the latter passed on to delegate.
 */
internal abstract class ChannelMessageHandler(val delegate: ChannelEventHandler? = null) :
    GroupChannelHandler(), ChannelEventHandler {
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
}
