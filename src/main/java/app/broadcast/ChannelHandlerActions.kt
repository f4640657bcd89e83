/*
 * Holds small function objects that event handling builds and runs later. Broadcast classes
 * capture a channel and event data, and when invoked with a handler they call one callback on it.
 * ForwardInnerAction hands such a per-handler action to ChannelManager.dispatchToChannelHandlers.
 * Other classes act on a GroupChannel: RemoveDeclinedMemberAction and
 * DecreaseUnreadCountOnDeleteAction change cached state, and ReadStatusUpdateFilter changes counts
 * and reports whether anything changed. Several actions cast the channel to a subtype, so each
 * must be used only with events for that channel type.
 */
package app.broadcast

import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getStringOrNull
import app.chat.ChatClient
import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.groupchannel.OpenChannel
import app.groupchannel.ReadStatus
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent
import app.message.BaseMessage
import app.callbacks.BaseChannelHandler
import app.callbacks.ChannelHandlerAdapter
import app.callbacks.GroupChannelHandler
import app.callbacks.OpenChannelHandler
import app.user.Member
import app.user.MemberState
import app.user.RestrictedUser
import app.user.User
import command.ReactionCommand
import command.ReceiveDeleteMessageCommand
import command.ThreadInfoCommand
import app.log.Logger

/**
 * This wraps a per-handler action so that it can be passed as a value and later fanned out to
 * every registered handler through broadcast.
 */
internal class ForwardInnerAction(private val channelManager: ChannelManager) : ((ChannelEventHandler) -> Unit) -> Unit {
    /**
     * Adds nothing to the action but the call to dispatchToChannelHandlers.
     */
    override fun invoke(it: (ChannelEventHandler) -> Unit) {
        channelManager.dispatchToChannelHandlers(it)
    }
}

/**
 * Compares ids rather than objects. With a user id of "a", a message from "a" gives false and one
 * from "b" gives true.
 */
internal class NotFromUserFilter(private val user: User) : (BaseMessage) -> Boolean {
    /**
     * This keeps only messages whose sender id differs from the given user's id.
     */
    override fun invoke(message: BaseMessage): Boolean = message.senderId != user.userId
}

/**
 * Every handler receives the same channel and user instances captured here.
 */
internal class BroadcastUserBannedAction(private val channel: BaseChannel, private val user: User) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        // The cast throws if the user is not a RestrictedUser, so callers must pass the restricted
        // form for ban events.
        handler.onUserBanned(channel, user as RestrictedUser)
    }
}

/**
 * No cast is made here, so any User can be passed for an unban.
 */
internal class BroadcastUserUnbannedAction(private val channel: BaseChannel, private val user: User) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onUserUnbanned(channel, user)
    }
}

/**
 * Passes only the event's url and type, so the callback needs no channel object.
 */
internal class BroadcastChannelDeletedAction(private val command: ChannelEvent) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onChannelDeleted(command.channelUrl, command.channelType)
    }
}

/**
 * Makes the same callback as BroadcastChannelChangedEntryAction and
 * BroadcastReadChannelChangedAction.
 */
internal class BroadcastChannelChangedAction(private val channel: BaseChannel) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onChannelChanged(channel)
    }
}

/**
 * Removes the member named by the event from a group channel and applies the flags the event
 * carries. Then it either deletes the channel from the cache, when that member is the current
 * user, or writes it back with upsertChannel.
 */
internal class RemoveDeclinedMemberAction(
    private val command: ChannelEvent,
    private val member: Member,
    private val channelManager: ChannelManager,
    private val channel: BaseChannel
) : (GroupChannel) -> Any? {
    /**
     * The result is whatever deleteChannel or upsertChannel returns, which is why the return type
     * is Any?.
     */
    override fun invoke(groupChannel: GroupChannel): Any? {
        // Super channels keep only member counts, others keep the member list
        if (groupChannel.isSuper) {
            // A null memberCounts means the event carried no counts, so the cached counts stay as
            // they are.
            val memberCounts = command.data
            if (memberCounts != null) {
                // The whole data object is passed, so updateMemberCounts reads the counts from it
                // directly.
                groupChannel.updateMemberCounts(memberCounts, command.ts)
            }
        } else {
            // Non-super channels drop the member from their list by the Member passed in.
            groupChannel.removeMember(member)
        }
        // A null isPublic or isDiscoverable leaves the cached flag unchanged, so only fields
        // present in the event overwrite local state.
        val isPublic = command.isPublic
        if (isPublic != null) {
            groupChannel.isPublic = isPublic
        }
        val isDiscoverable = command.isDiscoverable
        if (isDiscoverable != null) {
            groupChannel.isDiscoverable = isDiscoverable
        }
        // The current user left the channel: reset the own state and drop the channel from the cache
        return if (channelManager.context.currentUser?.userId == member.userId) {
            // Own state is reset before deleteChannel, so this instance no longer shows the user
            // as a member or an invitee.
            groupChannel.myMemberState = MemberState.NONE
            groupChannel.invitedAt = 0L
            channelManager.cacheManager.deleteChannel(channel.url, groupChannel.isBroadcast)
        } else {
            // When another user leaves, the channel stays cached with its updated members and
            // flags.
            channelManager.upsertChannel(channel)
        }
    }
}

/**
 * Reports a decline with the inviter and invitee taken from the event.
 */
internal class BroadcastUserDeclinedInvitationAction(
    private val channel: BaseChannel,
    private val inviter: User,
    private val invitee: Member
) : (GroupChannelHandler) -> Unit {
    override fun invoke(handler: GroupChannelHandler) {
        // The channel must be a GroupChannel, or the cast throws before any handler runs.
        handler.onUserDeclinedInvitation(channel as GroupChannel, inviter, invitee)
    }
}

internal class DecreaseUnreadCountOnDeleteAction(private val command: ReceiveDeleteMessageCommand) : (GroupChannel) -> Unit {
    override fun invoke(groupChannel: GroupChannel) {
        // silent defaults to false, so a delete event without the flag can lower the count.
        val silent = command.json.getBooleanOrDefault("silent", false)
        val senderId = command.json.getStringOrNull("sender_id")
        val isSentByMe = if (senderId != null) {
            // With no current user, the sender id is compared with null and never matches, so the
            // message is treated as sent by someone else.
            senderId == ChatClient.currentUser?.userId
        } else {
            false
        }
        Logger.d("silent: $silent, senderId: $senderId")
        // A deleted message that was still unread lowers the unread count
        if (!silent && !isSentByMe) {
            // A missing timestamp defaults to -1, and the createdAt > 0 check then skips the
            // decrement, because without a creation time the read state cannot be judged.
            val createdAt = command.json.getLongOrDefault("message_created_at", -1L)
            // Only a message that isMessageRead judges unread at its creation time lowers the
            // count. For example, a count of 3 becomes 2.
            if (createdAt > 0L && !groupChannel.isMessageRead(createdAt)) {
                // maxOf keeps the unread count from going below zero, so a repeated delete event
                // for the same message leaves a count of 0 at 0 rather than -1.
                groupChannel.unreadMessageCount = maxOf(groupChannel.unreadMessageCount - 1, 0)
            }
        }
    }
}

/**
 * Carries only the message id, so handlers get no message object for a deletion.
 */
internal class BroadcastMessageDeletedAction(private val channel: BaseChannel, private val messageId: Long) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onMessageDeleted(channel, messageId)
    }
}

/**
 * Makes the same callback as BroadcastReadGroupChannelEntryAction.
 */
internal class BroadcastReadStatusUpdatedAction(private val channel: BaseChannel) : (GroupChannelHandler) -> Unit {
    override fun invoke(handler: GroupChannelHandler) {
        // The channel must be a GroupChannel, or the cast throws.
        handler.onReadStatusUpdated(channel as GroupChannel)
    }
}

/**
 * Handlers get one call with the whole list, not one call per channel.
 */
internal class BroadcastGroupChannelListAction(private val channels: List<GroupChannel>) : (GroupChannelHandler) -> Unit {
    override fun invoke(handler: GroupChannelHandler) {
        handler.onChannelMemberCountChanged(channels)
    }
}

/**
 * The open-channel counterpart of BroadcastGroupChannelListAction, again one call for the whole
 * list.
 */
internal class BroadcastOpenChannelListAction(private val channels: List<OpenChannel>) : (OpenChannelHandler) -> Unit {
    override fun invoke(handler: OpenChannelHandler) {
        handler.onChannelParticipantCountChanged(channels)
    }
}

/**
 * Each of these six meta-data and meta-counter actions passes the channel and one map or key list
 * from ChannelEvent to the matching callback. ChannelEvent fills those only for their own
 * category, so under any other category the handler receives an empty map or list.
 */
internal class BroadcastMetaCountersCreatedAction(private val channel: BaseChannel, private val metaCounters: Map<String, Int>) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onMetaCountersCreated(channel, metaCounters)
    }
}

internal class BroadcastMetaCountersUpdatedAction(private val channel: BaseChannel, private val metaCounters: Map<String, Int>) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onMetaCountersUpdated(channel, metaCounters)
    }
}

internal class BroadcastMetaCountersDeletedAction(private val channel: BaseChannel, private val keys: List<String>) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onMetaCountersDeleted(channel, keys)
    }
}

internal class BroadcastMetaDataCreatedAction(private val channel: BaseChannel, private val metaData: Map<String, String>) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onMetaDataCreated(channel, metaData)
    }
}

internal class BroadcastMetaDataUpdatedAction(private val channel: BaseChannel, private val metaData: Map<String, String>) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onMetaDataUpdated(channel, metaData)
    }
}

internal class BroadcastMetaDataDeletedAction(private val channel: BaseChannel, private val keys: List<String>) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onMetaDataDeleted(channel, keys)
    }
}

internal class BroadcastUserMutedAction(private val channel: BaseChannel, private val user: User) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        // As with bans, mute events need the user to be a RestrictedUser or the cast throws.
        handler.onUserMuted(channel, user as RestrictedUser)
    }
}

/**
 * No cast is made here, so any User can be passed for an unmute.
 */
internal class BroadcastUserUnmutedAction(private val channel: BaseChannel, private val user: User) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onUserUnmuted(channel, user)
    }
}

/**
 * Targets ChannelHandlerAdapter instead of BaseChannelHandler; otherwise it makes the same call as
 * BroadcastMessageDeletedAction.
 */
internal class BroadcastFeedMessageDeletedAction(private val channel: BaseChannel, private val messageId: Long) : (ChannelHandlerAdapter) -> Unit {
    override fun invoke(handler: ChannelHandlerAdapter) {
        handler.onMessageDeleted(channel, messageId)
    }
}

/**
 * Among these actions, poll updates exist only for open channels, while poll votes have both a
 * group and an open variant.
 */
internal class BroadcastOpenPollUpdatedAction(private val channel: BaseChannel, private val pollUpdateEvent: PollUpdateEvent) : (OpenChannelHandler) -> Unit {
    override fun invoke(handler: OpenChannelHandler) {
        // This action is valid only for open channels, because the cast throws for any other type.
        handler.onPollUpdated(channel as OpenChannel, pollUpdateEvent)
    }
}

/**
 * The group variant of the vote broadcast; BroadcastOpenPollVotedAction is the open one.
 */
internal class BroadcastGroupPollVotedAction(private val channel: BaseChannel, private val pollVoteEvent: PollVoteEvent) : (GroupChannelHandler) -> Unit {
    override fun invoke(handler: GroupChannelHandler) {
        // The channel must be a GroupChannel, or the cast throws.
        handler.onPollVoted(channel as GroupChannel, pollVoteEvent)
    }
}

internal class BroadcastOpenPollVotedAction(private val channel: BaseChannel, private val pollVoteEvent: PollVoteEvent) : (OpenChannelHandler) -> Unit {
    override fun invoke(handler: OpenChannelHandler) {
        // The channel must be an OpenChannel, or the cast throws.
        handler.onPollVoted(channel as OpenChannel, pollVoteEvent)
    }
}

/**
 * reactionEvent is read from the command each time a handler is called, not when the action is
 * built.
 */
internal class BroadcastReactionUpdatedAction(private val channel: BaseChannel, private val command: ReactionCommand) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onReactionUpdated(channel, command.reactionEvent)
    }
}

/**
 * Only the channel is passed, so handlers read the typing state from the channel itself.
 */
internal class BroadcastTypingStatusAction(private val channel: BaseChannel) : (GroupChannelHandler) -> Unit {
    override fun invoke(handler: GroupChannelHandler) {
        // The channel must be a GroupChannel, or the cast throws.
        handler.onTypingStatusUpdated(channel as GroupChannel)
    }
}

internal class BroadcastFeedChannelChangedAction(private val channel: BaseChannel) : (ChannelHandlerAdapter) -> Unit {
    override fun invoke(handler: ChannelHandlerAdapter) {
        // The channel must be a FeedChannel, or the cast throws.
        handler.onFeedChannelChanged(channel as FeedChannel)
    }
}

/**
 * Has the same effect as BroadcastChannelChangedAction.
 */
internal class BroadcastChannelChangedEntryAction(private val channel: BaseChannel) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onChannelChanged(channel)
    }
}

/**
 * Applies a read status to a group channel and tells the caller whether the unread counts were
 * reset.
 */
internal class ReadStatusUpdateFilter(
    private val updateReadReceipt: Boolean,
    private val readStatus: ReadStatus,
    private val resetUnreadCount: Boolean
) : (GroupChannel) -> Boolean {
    // Returns whether the channel was changed by the read status
    override fun invoke(groupChannel: GroupChannel): Boolean {
        // Example: with updateReadReceipt and resetUnreadCount both true and counts of 4 and 1,
        // the receipt is recorded, both counts become 0, and the result is true. With counts of 0
        // and 0, only the receipt is recorded and the result is false.
        return if (updateReadReceipt) {
            // The reader's receipt is recorded even when resetUnreadCount is false; that case then
            // returns false.
            groupChannel.updateReadReceipt(readStatus.user.userId, readStatus.timestamp)
            // Counts are reset only when at least one is above zero, so a channel that is already
            // fully read reports no change and triggers no broadcast.
            if (resetUnreadCount && (groupChannel.unreadMessageCount > 0 || groupChannel.unreadMentionCount > 0)) {
                groupChannel.unreadMessageCount = 0
                groupChannel.unreadMentionCount = 0
                // The result comes from the counts as read back after the assignment.
                groupChannel.unreadMessageCount == 0 || groupChannel.unreadMentionCount == 0
            } else {
                false
            }
        } else if (resetUnreadCount && (groupChannel.unreadMessageCount > 0 || groupChannel.unreadMentionCount > 0)) {
            // Without a receipt update, the counts are reset the same way, and only a reset
            // reports a change.
            groupChannel.unreadMessageCount = 0
            groupChannel.unreadMentionCount = 0
            true
        } else {
            // With neither flag set, the channel is left untouched.
            false
        }
    }
}

/**
 * threadInfoUpdateEvent is read from the command each time a handler is called, like the reaction
 * event.
 */
internal class BroadcastThreadInfoUpdatedAction(private val channel: BaseChannel, private val command: ThreadInfoCommand) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onThreadInfoUpdated(channel, command.threadInfoUpdateEvent)
    }
}

internal class BroadcastReadGroupChannelEntryAction(private val channel: BaseChannel) : (GroupChannelHandler) -> Unit {
    override fun invoke(handler: GroupChannelHandler) {
        // The channel must be a GroupChannel, or the cast throws.
        handler.onReadStatusUpdated(channel as GroupChannel)
    }
}

/**
 * Makes the same callback as BroadcastChannelChangedAction.
 */
internal class BroadcastReadChannelChangedAction(private val channel: BaseChannel) : (BaseChannelHandler) -> Unit {
    override fun invoke(handler: BaseChannelHandler) {
        handler.onChannelChanged(channel)
    }
}
