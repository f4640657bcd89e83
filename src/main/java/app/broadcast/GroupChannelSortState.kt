/*
 * Bundles a channel with its sort order, an optional reference value, paging and emptiness flags,
 * and two caller-supplied predicates for membership checks.
 */
package app.broadcast

import app.groupchannel.GroupChannel
import groupchannel.ChannelSortOrder

internal data class GroupChannelSortState(
    val order: ChannelSortOrder,
    val channel: GroupChannel,
    val baseValue: GroupChannelSortData?,
    val hasMore: Boolean,
    val listEmpty: Boolean,
    val channelBelongsTo: (GroupChannel) -> Boolean,
    val containsChannel: (GroupChannel) -> Boolean,
) {
    override fun toString(): String {
        // Shows the channel only by its URL and name, and shows the two predicates in their
        // default function form.
        return "GroupChannelSortData(order=$order, channel=${channel.url} / ${channel.name}, baseValue=$baseValue, hasMore=$hasMore, listEmpty=$listEmpty, channelBelongsTo=$channelBelongsTo, containsChannel=$containsChannel)"
    }
}
