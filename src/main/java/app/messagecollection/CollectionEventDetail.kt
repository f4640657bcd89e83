/*
 * Defines the payloads a collection event can carry: singleton objects for events with no data,
 * and data classes that hold the affected message, users, metadata or meta counters.
 */
package app.messagecollection

import app.message.BaseMessage
import app.user.RestrictedUser
import app.user.User

/**
 * Sealed, so every detail kind is listed here and a when over the hierarchy can be exhaustive.
 */
sealed class CollectionEventDetail {
    // region: Channel Event Detail
    object PayloadlessEvent : CollectionEventDetail()
    /**
     * Each object has a single instance, so it can be matched by identity.
     */
    object ChannelRefreshed : CollectionEventDetail()
    object ChannelChangelogApplied : CollectionEventDetail()
    object OnChannelChanged : CollectionEventDetail()
    object OnChannelMemberCountChanged : CollectionEventDetail()
    object OnChannelFrozen : CollectionEventDetail()
    object OnChannelUnfrozen : CollectionEventDetail()
    object OnChannelHidden : CollectionEventDetail()
    object OnChannelDeleted : CollectionEventDetail()
    object OnOperatorUpdated : CollectionEventDetail()
    object OnTypingStatusUpdated : CollectionEventDetail()
    object OnDeliveryStatusUpdated : CollectionEventDetail()
    object OnReadStatusUpdated : CollectionEventDetail()
    object OnPinnedMessageUpdated : CollectionEventDetail()

    /**
     * Data classes get value-based equals, hashCode and toString from their constructor
     * properties, so details with equal fields compare equal.
     */
    data class OnMentionReceived(val message: BaseMessage) : CollectionEventDetail()

    /**
     * Mute and ban hold a RestrictedUser, while unmute and unban hold a plain User.
     */
    data class OnUserMuted(val restrictedUser: RestrictedUser) : CollectionEventDetail()
    data class OnUserUnmuted(val user: User) : CollectionEventDetail()
    data class OnUserBanned(val restrictedUser: RestrictedUser) : CollectionEventDetail()
    data class OnUserUnbanned(val user: User) : CollectionEventDetail()
    // endregion

    // region: Metadata & Metacounter Event Detail

    data class OnMetaDataCreated(val metaDataMap: Map<String, String>) : CollectionEventDetail()
    data class OnMetaDataUpdated(val metaDataMap: Map<String, String>) : CollectionEventDetail()
    /**
     * Deletions carry only the removed keys, while creations and updates carry key-value maps.
     */
    data class OnMetaDataDeleted(val keys: List<String>) : CollectionEventDetail()
    data class OnMetaCountersCreated(val metaCounterMap: Map<String, Int>) : CollectionEventDetail()
    data class OnMetaCountersUpdated(val metaCounterMap: Map<String, Int>) : CollectionEventDetail()
    data class OnMetaCountersDeleted(val keys: List<String>) : CollectionEventDetail()
    // endregion

    // region : User Event Detail
    data class OnUserReceivedInvitation(val inviter: User?, val invitees: List<User>) : CollectionEventDetail()
    /**
     * The inviter is nullable in both invitation details; a received invitation lists several
     * invitees, but a declined one names a single invitee.
     */
    data class OnUserDeclinedInvitation(val inviter: User?, val invitee: User) : CollectionEventDetail()
    data class OnUserJoined(val user: User) : CollectionEventDetail()
    data class OnUserLeft(val user: User) : CollectionEventDetail()
    // endregion
}
