/*
 * Callback that passes updated messages to a channel handler whose type matches the stored
 * channel: group with GroupChannel, or feed with FeedChannel. Other pairs do nothing. The group
 * path builds its context from messages[0].sendingStatus, so an empty list throws
 * IndexOutOfBoundsException there. The feed path carries only the source in a NotificationContext.
 */
package app.messagecollection

import app.callbacks.GenericChannelHandler
import app.callbacks.GroupChannelEventHandler
import app.callbacks.FeedChannelEventHandler
import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.message.BaseMessage

internal class MessageListUpdateDispatch(
    private val channel: BaseChannel,
    private val source: CollectionEventSource,
    private val messages: List<BaseMessage>
) : (GenericChannelHandler<*, *, *>) -> Unit {

    override fun invoke(handler: GenericChannelHandler<*, *, *>) {
        dispatch(handler)
    }

    fun dispatch(handler: GenericChannelHandler<*, *, *>) {
        if (handler is GroupChannelEventHandler) {
            if (channel is GroupChannel) {
                handler.onMessagesUpdated(
                    MessageSendingContext(source, messages[0].sendingStatus),
                    channel,
                    messages
                )
            }

        } else if (handler is FeedChannelEventHandler) {
            if (channel is FeedChannel) {
                handler.onMessagesUpdated(
                    NotificationContext(source),
                    channel,
                    messages
                )
            }
        }
    }
}
