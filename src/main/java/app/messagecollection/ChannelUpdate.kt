package app.messagecollection

import app.broadcast.GroupChannelSortState
import app.log.Logger

/**
 * Calculate the update action based on the sort data.
 *
 * @return The kind of change to apply for the channel:
 *          - ChangeType.ADD
 *          - ChangeType.UPDATE
 *          - ChangeType.DELETE
 *          - ChangeType.NONE
 *
 */
internal fun GroupChannelSortState.calculateUpdateAction(): ChangeType {
    val channelBelongsToLocalQuery = channelBelongsTo.invoke(channel) // 该channel属于本Query
    val shouldAddChannelToView = shouldAddChannelToView()
    Logger.debug("++ calculateUpdateAction(). sortData: $this, belongsTo: $channelBelongsToLocalQuery, shouldAddChannelToView: $shouldAddChannelToView")

    // When the list is empty or there is no oldest channel to compare against, containment is not
    // checked, and only ADD or NONE can result.
    val cachedChannels = listEmpty || baseValue == null
    if (!cachedChannels) {
        val containsChannel = containsChannel.invoke(channel)
        // The outcomes form a table. In view and present gives UPDATE, in view and absent gives
        // ADD, out of view and present gives DELETE, and out of view and absent gives NONE.
        return if (channelBelongsToLocalQuery && shouldAddChannelToView) {
            if (containsChannel) {
                /**
                 * Query contains the channel and the channel belongs to local query. -> update channel
                 */
                ChangeType.UPDATE
            } else {
                /**
                 * Query doesn't contain the channel and the channel belongs to local query. -> add channel
                 */
                ChangeType.ADD
            }
        } else {
            if (containsChannel) {
                /**
                 * Query contains the channel and the channel doesn't belong to local query. -> delete channel
                 */
                ChangeType.DELETE
            } else {
                /**
                 * Query doesn't contain the channel and the channel doesn't belong to local query. -> do nothing
                 */
                ChangeType.NONE
            }
        }
    } else {
        return if (channelBelongsToLocalQuery && shouldAddChannelToView) {
            /**
             * Query is empty or has no baseValue and the channel belongs to local query. -> add channel
             */
            ChangeType.ADD
        } else {
            /**
             * Query is empty or has no baseValue and the channel doesn't belong to local query. -> do nothing
             */
            ChangeType.NONE
        }
    }
}

/**
 * Calculate if the channel should be added to a local query.
 *
 * @return Returns a boolean indicating whether the channel should be added to the local query.
 *
 */
private fun GroupChannelSortState.shouldAddChannelToView(): Boolean {
    Logger.debug("sortData=${this}")

    // With no oldest channel, the position is unknown, so the channel is added only when there are
    // no more pages to load.
    val oldestChannelOfLocalQuery = this.baseValue ?: return !this.hasMore
    // All pages are loaded, so every matching channel belongs in the view whatever its sort
    // position.
    if (!this.hasMore) {
        return true
    }

    val compareTo = this.channel.compareForOrder(oldestChannelOfLocalQuery.createdAt, oldestChannelOfLocalQuery.secondarySortKey, oldestChannelOfLocalQuery.name, this.order, this.order.channelSortOrder)
    Logger.debug("compareTo=$compareTo")

    // Zero or less means the channel sorts at or before the oldest loaded channel, so it falls
    // inside the loaded range. A tie counts as inside.
    return compareTo <= 0
}
