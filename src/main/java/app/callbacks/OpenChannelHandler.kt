package app.callbacks

import app.groupchannel.OpenChannel
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent
import app.user.CurrentUser

/**
 * onChannelEntered(OpenChannel) overloads the base version taking BaseChannel, so calls with an
 * OpenChannel-typed argument resolve to it. Every callback here has an empty default.
 */
abstract class OpenChannelHandler : BaseChannelHandler() {
    /**
     * Called when a user enters an [OpenChannel].
     *
     * @param channel The [OpenChannel] where a user enters.
     */
    open fun onChannelEntered(channel: OpenChannel) {}

    /**
     * Called when a user exits an [OpenChannel].
     *
     * @param channel The [OpenChannel] where a user exits.
     */
    open fun onChannelExited(channel: OpenChannel, ts: Long) {}

    /**
     * Poll events here take OpenChannel, separate from the GroupChannel poll callbacks.
     */
    open fun onPollUpdated(channel: OpenChannel, pollUpdateEvent: PollUpdateEvent) {}

    open fun onPollVoted(channel: OpenChannel, pollVoteEvent: PollVoteEvent) {}

    /**
     * Called when a user enters the channel.
     *
     * @param channel The [OpenChannel] where a user enters.
     * @param user The user who entered the channel.
     */
    open fun onUserEntered(channel: OpenChannel, user: CurrentUser) {}

    /**
     * Called when a user exits the channel.
     *
     * @param channel The [OpenChannel] where a user exits.
     * @param user The user who exited the channel.
     */
    open fun onUserExited(channel: OpenChannel, user: CurrentUser) {}

    /**
     * Called when the information of open channels is updated.
     *
     * @param openChannels The list of updated channels.
     */
    open fun onOpenChannelsChanged(openChannels: List<OpenChannel>) {}

    /** Called when the participant counts of open channels changed. */
    open fun onChannelParticipantCountChanged(openChannels: List<OpenChannel>) {}

    /** Called when the pinned messages of a channel changed. */
    open fun onPinnedMessageUpdated(channel: OpenChannel) {}

    /** Called when a poll of the channel was removed. */
    open fun onPollDeleted(channel: OpenChannel, pollId: Long) {}
}
