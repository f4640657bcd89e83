/*
 * Collection events over channel type C. Adding a channel passes a CC context, while removing one
 * passes a CC context and only the URL. Added, updated and deleted messages pass an MC context
 * with the affected list, and onCleared passes nothing.
 */
package app.callbacks

import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.messagecollection.BaseChannelContext
import app.messagecollection.BaseMessageContext

interface GenericChannelHandler<C : BaseChannel, CC : BaseChannelContext,
        MC : BaseMessageContext> {

    fun onMessagesAdded(context: MC, channel: C, messages: List<BaseMessage>)
    fun onChannelAdded(context: CC, channel: C)
    fun onMessagesUpdated(context: MC, channel: C, messages: List<BaseMessage>)
    fun onChannelRemoved(context: CC, channelUrl: String)
    fun onMessagesDeleted(context: MC, channel: C, messages: List<BaseMessage>)
    fun onCleared()
}
