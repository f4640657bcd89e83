/*
 * Callback that tells a channel handler a channel was removed, passing traceName and a context
 * built from the stored source and detail. Group handlers get a GroupChannelContext and feed
 * handlers get a FeedChannelContext. Any other handler is left untouched.
 */
package app.messagecollection

import app.callbacks.GenericChannelHandler
import app.callbacks.GroupChannelEventHandler
import app.callbacks.FeedChannelEventHandler

internal class ChannelEventDispatcher(
    private val source: CollectionEventSource,
    private val detail: CollectionEventDetail,
    private val traceName: String
) : (GenericChannelHandler<*, *, *>) -> Unit {

    override fun invoke(handler: GenericChannelHandler<*, *, *>) {
        dispatch(handler)
    }

    fun dispatch(handler: GenericChannelHandler<*, *, *>) {
        if (handler is GroupChannelEventHandler) {
            handler.onChannelRemoved(GroupChannelContext(source, detail), traceName)

        } else if (handler is FeedChannelEventHandler) {
            handler.onChannelRemoved(FeedChannelContext(source, detail), traceName)
        }
    }
}
