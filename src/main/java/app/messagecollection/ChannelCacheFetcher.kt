/*
 * Function object that returns a group channel's cached messageChunk, or null when it has none.
 */
package app.messagecollection

import app.groupchannel.GroupChannel
import app.message.send.MessageChunk

internal class ChannelCacheFetcher : (GroupChannel) -> MessageChunk? {

    override fun invoke(it: GroupChannel): MessageChunk? {
        return it.messageChunk
    }
}
