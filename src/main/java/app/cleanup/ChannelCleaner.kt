package app.cleanup

import app.datasource.CacheInfo

/**
 * Run after the cache database was cleared: drops the channel sync bookkeeping with it.
 */
internal object ChannelCleaner {
    fun clear() = CacheInfo.reset()
}
