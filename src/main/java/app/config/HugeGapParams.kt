package app.config

import app.groupchannel.ChannelType

/**
 * The range around a gap in a message collection: the oldest and latest message timestamps, the
 * synced timestamps on each side and how many cached messages lie beyond each.
 */
data class HugeGapParams(
    val channelUrl: String,
    val channelType: ChannelType,
    val oldestMessageTs: Long,
    val oldestSyncedTs: Long,
    val prevCacheCount: Int,
    val latestSyncedTs: Long,
    val latestMessageTs: Long,
    val nextCacheCount: Int
) {
    /** The starting point of the gap. */
    val ts: Long
        get() = oldestSyncedTs
}
