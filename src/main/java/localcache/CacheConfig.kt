package localcache

import app.cache.CacheOrder
import app.cache.ChannelOrderEntry

/**
 * Settings of the local cache: the largest database size in megabytes, and which channels are
 * emptied first when it is exceeded.
 */
data class CacheConfig(
    var maxSizeMb: Long = 256L,
    var order: CacheOrder = CacheOrder.MESSAGE_COLLECTION_ACCESSED_AT,
    var customComparator: Comparator<ChannelOrderEntry>? = null
) {
    /**
     * Called before the database is opened; the plain database needs nothing set up.
     */
    fun prepare() {}
}
