/*
 * Function object that exposes a channel's messageChunk as it is, so callers get null for channels
 * without one.
 */
package app.messagecollection

import app.groupchannel.GroupChannel
import app.message.send.MessageChunk

internal class ChannelCacheSupplier : (GroupChannel) -> MessageChunk? {

    override fun invoke(channel: GroupChannel): MessageChunk? {
        return channel.messageChunk
    }
}
