/*
 * Callback that tells a channel handler about messages added to the stored channel. A group
 * handler is called only when the channel is a GroupChannel and gets a MessageSendingContext whose
 * status comes from the first message. A feed handler is called only with a FeedChannel and gets a
 * NotificationContext. Mismatched pairs do nothing, and the group path needs a non-empty list
 * because it reads messages[0].
 */
package app.messagecollection

import app.callbacks.GenericChannelHandler
import app.callbacks.GroupChannelEventHandler
import app.callbacks.FeedChannelEventHandler
import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.message.BaseMessage

internal class MessageListAddDispatch(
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
                handler.onMessagesAdded(
                    MessageSendingContext(source, messages[0].sendingStatus),
                    channel,
                    messages
                )
            }

        } else if (handler is FeedChannelEventHandler) {
            if (channel is FeedChannel) {
                handler.onMessagesAdded(
                    NotificationContext(source),
                    channel,
                    messages
                )
            }
        }
    }
}
