package app.callbacks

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
    open fun onChannelChanged(channel: GroupChannel) {}
}
