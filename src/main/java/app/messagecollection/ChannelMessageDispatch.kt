/*
 * Callback that tells a handler the stored channel was added, wrapping the stored source and
 * detail in a context that matches the handler type. A call happens only when handler and channel
 * types pair up: a group handler with a GroupChannel, or a feed handler with a FeedChannel. Any
 * other combination, such as a group handler with a feed channel, does nothing.
 */
package app.messagecollection

import app.callbacks.GenericChannelHandler
import app.callbacks.GroupChannelEventHandler
import app.callbacks.FeedChannelEventHandler
import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel

internal class ChannelMessageDispatch(
    private val channel: BaseChannel,
    private val source: CollectionEventSource,
    private val detail: CollectionEventDetail
) : (GenericChannelHandler<*, *, *>) -> Unit {

    override fun invoke(handler: GenericChannelHandler<*, *, *>) {
        dispatch(handler)
    }

    fun dispatch(handler: GenericChannelHandler<*, *, *>) {
        if (handler is GroupChannelEventHandler) {
            if (channel is GroupChannel) {
                handler.onChannelAdded(GroupChannelContext(source, detail), channel)
            }

        } else if (handler is FeedChannelEventHandler) {
            if (channel is FeedChannel) {
                handler.onChannelAdded(FeedChannelContext(source, detail), channel)
            }
        }
    }
}
