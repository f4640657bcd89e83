package app.broadcast

import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.message.BaseMessage

/**
 * The last-message checks of ChannelMessageUtils.kt under the names the channel manager calls.
 */
internal object ChannelMessageUtils {
    fun isChannelUpdateNeeded(channel: BaseChannel, message: BaseMessage): Boolean = tryUpdateLastMessage(channel, message)

    fun isLastMessage(message: BaseMessage, channel: GroupChannel): Boolean = message.isLastMessageOlder(channel)

    fun isLastMessageUpdated(message: BaseMessage, channel: GroupChannel): Boolean = isNewerThanChannelLast(message, channel)
}
