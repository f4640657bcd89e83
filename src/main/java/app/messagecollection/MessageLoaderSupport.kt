/*
 * Adapts list params, channel sort data, channels and upsert results to the forms the message
 * collections use. None of these functions keeps state, so they can be called in any order.
 */
package app.messagecollection

import app.broadcast.GroupChannelSortData
import app.config.BaseMessageListParams
import app.datasource.UpsertResult
import app.groupchannel.GroupChannel
import app.message.BaseMessage
import groupchannel.ChannelSortOrder
import groupchannel.SortOrder

/*
 * The forms in which the message collections call the list params, the channel manager and the
 * channel sort data.
 */

/** Whether the message at the starting timestamp itself is included. */
internal var BaseMessageListParams.isInclusive: Boolean
    get() = isInclusiveStart || isInclusiveEnd
    set(value) {
        // Setting writes both ends at once. So if only isInclusiveEnd was true, setting false
        // makes the getter read false.
        isInclusiveStart = value
        isInclusiveEnd = value
    }

/**
 * Null when the channel has no last message.
 */
internal val GroupChannelSortData.secondarySortKey: Long?
    get() = lastMessage?.createdAt

/**
 * Compares this channel with the channel whose sort data is given (created at, last message time,
 * name), by the key of [order] in [sortOrder]; a negative result means this channel comes first.
 */
internal fun GroupChannel.compareForOrder(
    createdAt: Long,
    lastMessageCreatedAt: Long?,
    name: String,
    order: ChannelSortOrder,
    sortOrder: SortOrder
): Int {
    val result = when (order) {
        ChannelSortOrder.CHRONOLOGICAL -> this.createdAt.compareTo(createdAt)
        // A channel without a last message sorts by its creation time. For example, this channel
        // was created at 50 and has no last message, and the other's last message is at 40. That
        // compares 50 with 40 and gives a positive result.
        ChannelSortOrder.LATEST_LAST_MESSAGE ->
            (lastMessage?.createdAt ?: this.createdAt).compareTo(lastMessageCreatedAt ?: createdAt)
        // Both alphabetical orders compare the lowercased names, so "Beta" and "beta" give 0.
        ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL, ChannelSortOrder.METADATA_VALUE_ALPHABETICAL ->
            this.name.lowercase().compareTo(name.lowercase())
    }
    // DESC flips the sign, so the positive result above turns negative and this channel comes
    // first.
    return if (sortOrder == SortOrder.DESC) -result else result
}

/** The message before the upsert, so that an upsert result destructures as (previous, upserted, type). */
internal operator fun UpsertResult.component1(): BaseMessage? = previousMessage
