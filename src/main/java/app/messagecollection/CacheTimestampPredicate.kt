/*
 * Tests whether a message chunk reaches a group channel's last message. It is true when the
 * chunk's endTs is at least that message's createdAt. With no last message the bound is
 * Long.MAX_VALUE, so only an endTs equal to it passes.
 */
package app.messagecollection

import app.groupchannel.GroupChannel
import app.message.send.MessageChunk

internal class CacheTimestampPredicate(
    private val chunk: MessageChunk
) : (GroupChannel) -> Boolean {

    override fun invoke(groupChannel: GroupChannel): Boolean {
        val latestMessageRef = groupChannel.lastMessage
        val chunkTs = if (latestMessageRef == null)
            java.lang.Long.MAX_VALUE
        else
            latestMessageRef.createdAt
        val fetchedTs = chunk.endTs
        return fetchedTs >= chunkTs
    }
}
