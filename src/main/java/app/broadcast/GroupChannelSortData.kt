/*
 * Captures the creation time, last message, name and URL of a group channel, which are the values
 * a channel ordering can be compared against. fromChannel copies them over one to one.
 */
package app.broadcast

import app.groupchannel.GroupChannel
import app.message.BaseMessage

internal data class GroupChannelSortData(
    val createdAt: Long,
    val lastMessage: BaseMessage?,
    val name: String,
    val url: String,
) {
    override fun toString(): String {
        // Prints only a summary of the last message rather than the whole message object.
        return "GroupChannelSortData(createdAt=$createdAt, lastMessage=${lastMessage?.toSummaryString()}, name='$name', url='$url')"
    }

    companion object {
        fun fromChannel(groupChannel: GroupChannel): GroupChannelSortData {
            return GroupChannelSortData(
                createdAt = groupChannel.createdAt,
                lastMessage = groupChannel.lastMessage, // this may be null
                name = groupChannel.name,
                url = groupChannel.url
            )
        }
    }
}
