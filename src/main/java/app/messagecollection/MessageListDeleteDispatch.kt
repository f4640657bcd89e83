/*
 * Callback that reports deleted messages to a channel handler, but only when the handler and the
 * stored channel are both group or both feed. Group handlers receive a MessageSendingContext whose
 * status is the first message's, so that one status labels the whole batch even if later messages
 * differ. Feed handlers get a NotificationContext. The list must be non-empty for the group path.
 */
package app.messagecollection

import app.callbacks.GenericChannelHandler
import app.callbacks.GroupChannelEventHandler
import app.callbacks.FeedChannelEventHandler
import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.message.BaseMessage

internal class MessageListDeleteDispatch(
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
                handler.onMessagesDeleted(
                    MessageSendingContext(
                        source,
                        messages[0].sendingStatus
                    ),
                    channel,
                    messages
                )
            }

        } else if (handler is FeedChannelEventHandler) {
            if (channel is FeedChannel) {
                handler.onMessagesDeleted(
                    NotificationContext(source),
                    channel,
                    messages
                )
            }
        }
    }
}
