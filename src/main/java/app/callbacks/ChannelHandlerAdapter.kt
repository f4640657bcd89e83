/*
 * Turns BaseChannelHandler into an adapter whose overrides all have empty bodies, and adds two
 * feed-channel callbacks, onFeedChannelChanged and onReadStatusUpdated. Dispatch still starts in
 * the base class. For example, the final onUserBanned(channel, CurrentUser) casts the user to
 * RestrictedUser and lands on the empty onUserBanned override here, unless a subclass overrides it
 * again.
 */
package app.callbacks

import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.message.ReactionEvent
import app.message.ThreadInfoUpdateEvent
import app.user.CurrentUser
import app.user.RestrictedUser

/**
 * Gives every inherited open callback an empty body. onMessageUpdated, onChannelEntered,
 * onChannelDeleted, onMessageReceived, onMessageDeleted and onMentionReceived keep the base defaults.
 */
abstract class ChannelHandlerAdapter : BaseChannelHandler() {
    override fun onChannelFrozen(channel: BaseChannel) {}
    override fun onChannelUnfrozen(channel: BaseChannel) {}
    override fun onMetaCountersCreated(channel: BaseChannel, metaCounterMap: Map<String, Int>) {}
    override fun onMetaCountersDeleted(channel: BaseChannel, keys: List<String>) {}
    override fun onMetaCountersUpdated(channel: BaseChannel, metaCounterMap: Map<String, Int>) {}
    override fun onMetaDataCreated(channel: BaseChannel, metaDataMap: Map<String, String>) {}
    override fun onMetaDataDeleted(channel: BaseChannel, keys: List<String>) {}
    override fun onMetaDataUpdated(channel: BaseChannel, metaDataMap: Map<String, String>) {}

    override fun onChannelHidden(channel: BaseChannel) {
    }

    override fun onReactionUpdated(channel: BaseChannel, reactionEvent: ReactionEvent) {
    }

    override fun onThreadInfoUpdated(channel: BaseChannel, threadInfoUpdateEvent: ThreadInfoUpdateEvent) {
    }

    override fun onUserBanned(channel: BaseChannel, restrictedUser: RestrictedUser) {
    }

    override fun onUserUnbanned(channel: BaseChannel, restrictedUser: RestrictedUser) {
    }

    /**
     * This empty body replaces the base version, which passed a RestrictedUser on to
     * onUserMuted(channel, RestrictedUser), so this call no longer reaches that overload.
     */
    override fun onUserMuted(channel: BaseChannel, user: CurrentUser) {
    }

    override fun onUserUnmuted(channel: BaseChannel, user: CurrentUser) {
    }

    /**
     * Takes a FeedChannel rather than a BaseChannel, and does nothing until a subclass overrides
     * it.
     */
    open fun onFeedChannelChanged(channel: FeedChannel) {}

    /** Called when the read state of a feed channel changed. */
    open fun onReadStatusUpdated(channel: FeedChannel) {}
}
