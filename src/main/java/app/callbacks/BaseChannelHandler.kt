package app.callbacks

import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.message.BaseMessage
import app.message.ReactionEvent
import app.message.ThreadInfoUpdateEvent
import app.user.CurrentUser
import app.user.RestrictedUser

/**
 * Every callback has an empty default, so subclasses override only the events they need.
 */
abstract class BaseChannelHandler {
    /**
     * Called when a channel is entered.
     *
     * @param channel The entered channel.
     */
    open fun onChannelEntered(channel: BaseChannel) {}

    /**
     * Called when a channel is deleted.
     *
     * @param channelUrl The URL of the deleted channel.
     * @param channelType The channel type of the deleted channel.
     */
    open fun onChannelDeleted(channelUrl: String, channelType: ChannelType) {}

    /**
     * Called when a [BaseChannel] is frozen.
     *
     * @param channel A BaseChannel with frozen status.
     */
    open fun onChannelFrozen(channel: BaseChannel) {}

    /**
     * Called whenever a [BaseChannel] is unfrozen.
     *
     * @param channel Channel unfrozen.
     */
    open fun onChannelUnfrozen(channel: BaseChannel) {}

    /**
     * Called to notify new incoming messages.
     *
     * @param channel The channel that contains the message.
     * @param message The received message.
     */
    open fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {}

    /**
     * Called when a message is deleted.
     *
     * @param channel The channel that contains the deleted message.
     * @param msgId The ID of the deleted message.
     */
    open fun onMessageDeleted(channel: BaseChannel, msgId: Long) {}

    /**
     * Called when a message is updated.
     *
     * @param channel The channel that contains the updated message.
     * @param message The message that was updated.
     */
    open fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {}

    /**
     * Called when there are new mentions in a channel.
     *
     * @param channel The channel that contains the mention.
     * @param message A message that mentioned the current user.
     */
    open fun onMentionReceived(channel: BaseChannel, message: BaseMessage) {}

    /**
     * Called when meta counters are created in a channel.
     *
     * @param channel The channel where the meta counters are created.
     * @param metaCounterMap A map of meta counter's information.
     */
    open fun onMetaCountersCreated(channel: BaseChannel, metaCounterMap: Map<String, Int>) {}

    /**
     * Called when meta counters are deleted in a channel.
     *
     * @param channel The channel where the meta counters are deleted.
     * @param keys A list of meta counter keys.
     */
    open fun onMetaCountersDeleted(channel: BaseChannel, keys: List<String>) {}

    /**
     * Called when meta counters are updated in a channel.
     *
     * @param channel The channel where the meta counters are updated.
     * @param metaCounterMap A map of meta counter's information.
     */
    open fun onMetaCountersUpdated(channel: BaseChannel, metaCounterMap: Map<String, Int>) {}

    /**
     * Called when meta data is created in a channel.
     *
     * @param channel The channel where the meta data is created.
     * @param metaDataMap A map of meta data's information.
     *
     */
    open fun onMetaDataCreated(channel: BaseChannel, metaDataMap: Map<String, String>) {}

    /**
     * Called when meta data is deleted in a channel.
     *
     * @param channel The channel where the meta data is deleted.
     * @param keys A list of meta data keys.
     */
    open fun onMetaDataDeleted(channel: BaseChannel, keys: List<String>) {}

    /**
     * Called when meta data is updated in a channel.
     *
     * @param channel The channel where the meta data is updated.
     * @param metaDataMap A map of meta data's information.
     *
     */
    open fun onMetaDataUpdated(channel: BaseChannel, metaDataMap: Map<String, String>) {}

    /**
     * Called when a channel is hidden.
     *
     * @param channel The hidden channel.
     */
    open fun onChannelHidden(channel: BaseChannel) {}

    /**
     * Called whenever a Reaction event occurs.
     *
     * @param channel The channel where reaction event occurred.
     * @param reactionEvent The [ReactionEvent] object that contains Reaction information.
     */
    open fun onReactionUpdated(channel: BaseChannel, reactionEvent: ReactionEvent) {}

    /**
     * Called whenever a Thread event occurs.
     *
     * @param channel The channel where thread info updated.
     * @param threadInfoUpdateEvent The [ThreadInfoUpdateEvent] object that contains Thread information.
     */
    open fun onThreadInfoUpdated(channel: BaseChannel, threadInfoUpdateEvent: ThreadInfoUpdateEvent) {}

    /**
     * Called when a user is banned in a channel.
     *
     * @param channel The channel where the user is banned from.
     * @param restrictedUser The user who is banned.
     */
    open fun onUserBanned(channel: BaseChannel, restrictedUser: RestrictedUser) {}

    /**
     * Called when a user is unbanned in a channel.
     *
     * @param channel The channel where the user is unbanned.
     * @param restrictedUser The user who is unbanned.
     */
    open fun onUserUnbanned(channel: BaseChannel, restrictedUser: RestrictedUser) {}

    /**
     * Called when a user is muted in a channel.
     *
     * @param channel The channel where the user is muted.
     * @param user The user who is muted.
     */
    open fun onUserMuted(channel: BaseChannel, user: CurrentUser) { (user as? RestrictedUser)?.let { onUserMuted(channel, it) } }

    /**
     * Called when a user is unmuted in a channel.
     *
     * @param channel The channel where the user is unmuted.
     * @param user The user who is unmuted.
     */
    open fun onUserUnmuted(channel: BaseChannel, user: CurrentUser) {}

    /**
     * Called when a channel's properties or state changed (counts, last message, hidden state...).
     */
    open fun onChannelChanged(channel: BaseChannel) {}

    /**
     * Called when the operators of a channel changed.
     */
    open fun onOperatorUpdated(channel: BaseChannel) {}

    /**
     * Called when a user is muted; the muted user carries the mute's restriction info.
     */
    open fun onUserMuted(channel: BaseChannel, restrictedUser: RestrictedUser) {}

    /**
     * Called when a user is unbanned; the user is no longer restricted.
     */
    open fun onUserUnbanned(channel: BaseChannel, user: CurrentUser) {}

    /**
     * A ban as the channel manager hands it on: a banned user is a [RestrictedUser].
     */
    fun onUserBanned(channel: BaseChannel, user: CurrentUser) {
        (user as? RestrictedUser)?.let { onUserBanned(channel, it) }
    }
}
