/*
 * Maps a group channel to its messageChunk, passing null through when the channel holds no chunk.
 */
package app.messagecollection

import app.groupchannel.GroupChannel
import app.message.send.MessageChunk

internal class ChannelCacheGetter : (GroupChannel) -> MessageChunk? {

    override fun invoke(channel: GroupChannel): MessageChunk? {
        return channel.messageChunk
    }
}
