package app.messagecollection

import app.message.BaseMessage
import app.groupchannel.GroupChannel

internal class ChannelCursorGetter : (GroupChannel) -> BaseMessage? {

    /**
     * Yields the channel's lastMessage, which is null when absent.
     */
    override fun invoke(it: GroupChannel): BaseMessage? {
        return it.lastMessage
    }
}
