package app.broadcast

import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.message.BaseMessage

internal fun isNewerThanChannelLast(message: BaseMessage, channel: GroupChannel): Boolean {
    return isNewerThanChannelLastMessage(message, channel)
}

internal fun tryUpdateLastMessage(channel: BaseChannel, message: BaseMessage): Boolean {
    return applyLastMessageIfNewer(channel, message)
}

/**
 * True when there is no last message or this one was created strictly later; equal times give
 * false.
 */
internal fun BaseMessage.isLastMessageOlder(channel: GroupChannel): Boolean {
    val lastMessage = channel.getLastMessage()
    return lastMessage == null || lastMessage.getCreatedAt() < this.getCreatedAt()
}

/**
 * Only a newer edit of the same message counts; another ID or an equal update time gives false.
 */
internal fun isNewerThanChannelLastMessage(message: BaseMessage, channel: GroupChannel): Boolean {
    val lastMessage = channel.getLastMessage()
    return lastMessage != null && message.getMessageId() == lastMessage.getMessageId() && message.getUpdatedAt() > lastMessage.getUpdatedAt()
}

internal fun applyLastMessageIfNewer(channel: BaseChannel, message: BaseMessage): Boolean {
    var flag: Boolean
    // Feed channels, and channels without a pinned message, always return false.
    if (channel is FeedChannel)
    {
        flag = false
    }
    else
    {
        val latestPinnedMessage = channel.getLatestPinnedMessage()
        flag = false
        if (latestPinnedMessage != null)
        {
            val pinnedMessage = latestPinnedMessage
            // replaced only by a newer version of the same message
            if (message.getMessageId() == pinnedMessage.getMessageId() && message.getUpdatedAt() > pinnedMessage.getUpdatedAt())
            {
                channel.setLatestPinnedMessage(message)
                return true
            }
            return flag
        }
    }
    return flag
}
