package stats

/**
 * One load of a collection or a channel sync and how the local cache answered it. length and
 * oldestMessage carry a measure and a detail that depend on the load type.
 */
internal class LocalCacheEventStat(
    val conversation: String,
    val timestamp: Long,
    val loadType: LoadType,
    val cacheLookup: CacheLookup,
    val length: Any?,
    val oldestMessage: String?,
    val useCache: Boolean,
    val userId: String?
) : DefaultStat(StatType.FEATURE_LOCAL_CACHE_EVENT)
