package app.callbacks

import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent
import app.user.CurrentUser

/**
 * Adds group-only events. Every callback here has an empty default.
 */
abstract class GroupChannelHandler : BaseChannelHandler() {
    /**
     * Called with a list of [GroupChannel].
     *
     * @param groupChannels A list of [GroupChannel].
     */
    open fun onChannelsCreated(groupChannels: List<GroupChannel>) {}

    open fun onChannelExited(channel: GroupChannel) {}

    /**
     * This overloads rather than overrides the base onChannelEntered(BaseChannel). A call made
     * with a GroupChannel-typed argument resolves here, so overriding only the base version does
     * not catch it.
     */
    open fun onChannelEntered(channel: GroupChannel) {}

    /**
     * Called when the read receipts information for a [GroupChannel] is updated.
     *
     * @param channel The updated [GroupChannel].
     * @param timestamp The time the read receipts were updated.
     */
    open fun onReadReceiptUpdated(channel: GroupChannel, timestamp: Long) {}

    /**
     * Poll events here take GroupChannel, separate from the OpenChannel poll callbacks.
     */
    open fun onPollUpdated(channel: GroupChannel, pollUpdateEvent: PollUpdateEvent) {}

    open fun onPollVoted(channel: GroupChannel, pollVoteEvent: PollVoteEvent) {}

    /**
     * Does nothing by default.
     */
    open fun onChannelCleared(channel: GroupChannel) {
    }

    /**
     * Called when the hidden state of a [GroupChannel] is updated.
     *
     * @param channel The [GroupChannel] that was updated.
     */

    open fun onChannelHiddenUpdated(channel: GroupChannel) {}

    /**
     * Called when a user invites another user to a group channel.
     *
     * @param channel The channel where a user invites others to.
     * @param inviter The user who invites others to the channel, or null.
     * @param invitee The user who has been invited to the channel.
     */
    open fun onUserInvited(channel: GroupChannel, inviter: CurrentUser?, invitee: CurrentUser) {}

    /**
     * Called when a user joins or enters a group channel.
     *
     * @param channel The channel where a user joins.
     * @param user The user who has joined the channel.
     */
    open fun onUserJoined(channel: GroupChannel, user: CurrentUser) {}

    /**
     * Called when a user leaves a group channel.
     *
     * @param channel The channel where a user leaves.
     * @param user The user who has left the channel.
     */
    open fun onUserLeft(channel: GroupChannel, user: CurrentUser) {}


    /**
     * Called when a user invites others to a group channel.
     *
     * @param channel The channel where a user invites others to.
     * @param inviter The user who invites others to the channel, or null.
     * @param invitees The list of the users who have been invited to the channel.
     */
    open fun onUsersInvited(channel: GroupChannel, inviter: CurrentUser?, invitees: List<CurrentUser>) {}

    /**
     * Called when a group channel's information is updated.
     *
     * @param channel The updated channel.
     */
    open fun onChannelChanged(channel: GroupChannel) { onChannelChanged(channel as BaseChannel) }

    /** Called when the member counts of group channels changed. */
    open fun onMemberCountChanged(groupChannels: MutableList<GroupChannel>) {}

    fun onChannelMemberCountChanged(groupChannels: List<GroupChannel>) = onMemberCountChanged(groupChannels.toMutableList())

    /** Called when the delivery receipts of a channel changed. */
    open fun onDeliveryStatusUpdated(channel: GroupChannel) {}

    /** Called when the read receipts of a channel changed by another member's read. */
    open fun onReadStatusUpdated(channel: GroupChannel) {}

    /** Called when a member started or stopped typing, or a typing state expired. */
    open fun onTypingStatusUpdated(channel: GroupChannel) {}

    /** Called when the pinned messages of a channel changed. */
    open fun onPinnedMessageUpdated(channel: GroupChannel) {}

    /** A pin change as the channel manager hands it on for a group or feed channel. */
    fun onPinnedMessageUpdated(channel: BaseChannel) {
        (channel as? GroupChannel)?.let { onPinnedMessageUpdated(it) }
    }

    /** Called when a poll of the channel was removed. */
    open fun onPollDeleted(channel: GroupChannel, pollId: Long) {}

    /** Called when the current user hid the channel. */
    open fun onChannelHidden(channel: GroupChannel) {}

    /** Called when users were invited to the channel. */
    open fun onUserReceivedInvitation(channel: GroupChannel, inviter: CurrentUser?, invitees: List<CurrentUser>) {}

    /** Called when an invitee declined the invitation. */
    open fun onUserDeclinedInvitation(channel: GroupChannel, inviter: CurrentUser?, invitee: CurrentUser) {}

    /** One onUserJoined per joined user, in list order. */
    fun onUserJoined(channel: GroupChannel, users: List<CurrentUser>) = users.forEach { onUserJoined(channel, it) }
}
