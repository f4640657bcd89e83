/*
 * Decides whether an incoming message should replace a channel's stored last or pinned message.
 * The first two functions only delegate to the working checks below.
 */
package app.broadcast

import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.message.BaseMessage

internal fun isNewerThanChannelLast(message: BaseMessage, channel: GroupChannel): Boolean {
    return isNewerThanChannelLastMessage(message, channel)
}

internal fun tryUpdateLatestPinnedMessage(channel: BaseChannel, message: BaseMessage): Boolean {
    return applyPinnedMessageIfNewer(channel, message)
}

/**
 * True when the channel has no last message or its last was created strictly earlier: last at 100
 * and this at 150 gives true; equal times give false.
 */
internal fun BaseMessage.isLastMessageOlder(channel: GroupChannel): Boolean {
    val lastMessage = channel.lastMessage
    return lastMessage == null || lastMessage.createdAt < this.createdAt
}

/**
 * True only for a newer edit of the current last message, with the same id and a later updatedAt;
 * a null last message gives false.
 */
internal fun isNewerThanChannelLastMessage(message: BaseMessage, channel: GroupChannel): Boolean {
    val lastMessage = channel.lastMessage
    return lastMessage != null && message.messageId == lastMessage.messageId && message.updatedAt > lastMessage.updatedAt
}

internal fun applyPinnedMessageIfNewer(channel: BaseChannel, message: BaseMessage): Boolean {
    var flag: Boolean
    // Feed channels and channels without a pinned message return false; only the check below
    // writes the field.
    if (channel is FeedChannel)
    {
        flag = false
    }
    else
    {
        val latestPinnedMessage = channel.latestPinnedMessage
        flag = false
        if (latestPinnedMessage != null)
        {
            val pinnedMessage = latestPinnedMessage
            // replaced only by a newer version of the same message
            if (message.messageId == pinnedMessage.messageId && message.updatedAt > pinnedMessage.updatedAt)
            {
                channel.latestPinnedMessage = message
                return true
            }
            return flag
        }
    }
    return flag
}
