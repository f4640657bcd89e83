/*
 * Holds a group channel, its message list parameters, a starting point that defaults to
 * Long.MAX_VALUE, an optional replaceable event handler and an enabled flag that starts true;
 * channelId is read from channel.url on every access.
 */
package app.config

import app.callbacks.GroupChannelEventHandler
import app.groupchannel.GroupChannel

data class MessageCollectionCreateParams(
    val channel: GroupChannel,
    val messageListParams: MessageListParams,
    val startingPoint: Long = Long.MAX_VALUE,
    var messageCollectionHandler: GroupChannelEventHandler? = null
) {
    var enabled: Boolean = true

    val channelId: String
        get() = channel.url
}
