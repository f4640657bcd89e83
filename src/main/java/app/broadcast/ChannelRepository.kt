/*
 * Loads pages of group channels for a list query. It fetches them from the query's network request
 * when local caching is off, or otherwise from a cache that a background channel sync fills. In
 * cache mode, load reads cache pages past a given oldest channel and keeps only channels the sync
 * has already reached. It sorts them and waits for more sync progress until the page is full, the
 * sync completes or the network drops. channelIds holds every URL already handed out, so later
 * pages skip duplicates. Change logs run on a single-thread executor and report through
 * ResultCallback.
 */
package app.broadcast

import app.concurrency.Either
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.config.ChangeLogParams
import app.error.SendbirdException
import app.groupchannel.GroupChannel
import app.messagecollection.ChangeType
import app.messagecollection.calculateUpdateAction
import app.sdk.AppContext
import app.sync.ChannelChangeLogsResult
import app.sync.ChannelChangeLogsSync
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery
import app.log.Logger
import app.sync.TokenDataSource

/**
 * Repository for [GroupChannel].
 */
internal class ChannelRepository(
    private val context: AppContext,
    private val channelManager: ChannelManager,
    private val query: GroupChannelListQuery
) {
    /**
     * Single-thread executor, so change-log requests run one at a time off the caller's thread;
     * dispose shuts it down.
     */
    private val executor = ExecutorFactory.newSingleExecutor("cr-clse")

    // Replacing the sync disposes the previous one.
    private var changeLogSync: ChannelChangeLogsSync? = null
        set(value) {
            field?.dispose()
            field = value
        }
    /**
     * URLs already returned by load or added through updateChannelIds; loadFromCache drops cached
     * channels found here, and an empty set marks the first page for the sort-state check.
     */
    private val channelIds = mutableSetOf<String>()

    companion object {
        // Process-wide switch shared by every instance; when true, startChannelSync returns before
        // creating or starting any sync.
        @JvmField var disabled = false
    }

    init {
        Logger.debug("useCache: ${context.isLocalCachingEnabled}")
        // Starting the sync at construction lets the cache begin filling before the first load.
        if (context.isLocalCachingEnabled) {
            startChannelSync()
        }
    }

    /**
     * Clears the returned-URL set, drops the change-log sync and stops the executor with
     * shutdownNow, which interrupts any running change-log task.
     */
    fun dispose() {
        Logger.debug(">> ChannelRepository::dispose()")
        channelIds.clear()
        changeLogSync?.dispose()
        changeLogSync = null

        executor.shutdownNow()
    }

    /**
     * Returns (hasMore, page) of channels after oldest in the query's order; without caching it
     * uses the query's blocking next page, ignores oldest and lets its exceptions propagate.
     */
    @Throws(Exception::class)
    fun load(oldest: GroupChannel?): Pair<Boolean, List<GroupChannel>> {
        if (!context.isLocalCachingEnabled) {
            Logger.debug(">> ChannelRepository::load() from API")
            val result = query.nextBlocking(true)
            val hasMore = query.hasNext

            return hasMore to result
        } else {
            Logger.debug(">> ChannelRepository::load() from cache")
            val list = mutableListOf<GroupChannel>()
            var hasMore: Boolean
            var isSyncCompleted: Boolean
            var networkConnected: Boolean
            var shouldLoadNext: Boolean
            // The first pass runs with i == 2, so the i > 20 cap allows at most 20 half-second
            // waits, about ten seconds.
            var i = 1
            do {
                i++

                val last = list.lastOrNull() ?: oldest
                isSyncCompleted = channelManager.cacheManager.isSyncCompleted()
                val pair = loadFromCache(last, isSyncCompleted)
                hasMore = pair.first
                if (pair.second.isNotEmpty()) {
                    list.addAll(pair.second)
                }

                val channelSortOrder = query.order.channelSortOrder
                // Re-sorting after each append keeps the last element the oldest in query order,
                // which is the cursor for the next pass.
                list.sortWith { u1, u2 -> GroupChannel.compare(u1, u2, query.order, channelSortOrder) }

                networkConnected = context.isNetworkConnected
                // Example: limit 20, 8 channels collected, sync unfinished and online gives true,
                // so the loop waits and reads the cache again.
                shouldLoadNext = !isSyncCompleted && list.size < query.limit && networkConnected

                Logger.info("++ loop count=$i, hasMore=$hasMore, channelsSize=${list.size}, isSyncCompleted=$isSyncCompleted, " +
                    "networkConnected=$networkConnected, shouldLoadNext=$shouldLoadNext, " +
                    "syncRunning: ${channelManager.cacheManager.isSyncRunning(query.order)}")

                if (shouldLoadNext) {
                    // With no sync running for this order, waiting cannot help: sync is restarted
                    // and the partial list is returned with hasMore true so the caller asks again,
                    // or code 800220 is thrown if nothing was collected.
                    if (!channelManager.cacheManager.isSyncRunning(query.order)) {
                        Logger.debug("ChannelSyncManager is not running this order. Manually changing hasMore=true to let it load again.")
                        startChannelSync()
                        return if (list.isNotEmpty()) {
                            channelIds.addAll(list.map { it.url })
                            true to list
                        } else {
                            throw SendbirdException("Failed to retrieve channels.", 800220)
                        }
                    }

                    // Gives the background sync time to write more channels before the cache is
                    // reread.
                    Thread.sleep(500)

                    if (i > 20) {
                        return if (list.isNotEmpty()) {
                            channelIds.addAll(list.map { it.url })
                            true to list
                        } else {
                            throw SendbirdException("Failed to retrieve channels ($i).", 800220)
                        }
                    }
                }
            } while (shouldLoadNext)
            channelIds.addAll(list.map { it.url })
            // When offline, hasMore is forced to true so the caller can ask again later.
            return Pair(if (networkConnected) hasMore else true, list)
        }
    }

    /**
     * Reads one cache page after oldest and returns (hasMore, channels), honouring query.limit.
     */
    private fun loadFromCache(oldest: GroupChannel?, isSyncCompleted: Boolean): Pair<Boolean, List<GroupChannel>> {
        Logger.debug(">> ChannelRepository::loadFromCache() " +
            "oldest: (${oldest?.url}, ${oldest?.name}), syncCompleted: $isSyncCompleted")
        val sortOrder = query.order
        // Cursor for the cache read: timestamps go in Success and the channel name goes in
        // Failure; null reads from the start, as for metadata order or no oldest channel. In
        // latest-last-message order, a channel without a last message uses its creation time.
        val oldestCacheData = when (sortOrder) {
            ChannelSortOrder.LATEST_LAST_MESSAGE -> {
                val lastMessage = oldest?.lastMessage
                if (lastMessage != null) {
                    val sortData = lastMessage.createdAt
                    Either.Success(sortData)
                } else if (oldest != null) {
                    Either.Success(oldest.createdAt)
                } else {
                    null
                }
            }
            ChannelSortOrder.CHRONOLOGICAL -> {
                oldest?.let {
                    Either.Success(it.createdAt)
                }
            }
            ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL -> {
                oldest?.name?.let {
                    Either.Failure(it)
                }
            }
            ChannelSortOrder.METADATA_VALUE_ALPHABETICAL -> {
                null
            }
        }
        val list = channelManager.cacheManager.loadChannelsWithoutMemCache(
            query = query,
            oldestSortData = oldestCacheData
        )
        val duplicateRemoved = list.filterNot { channel ->
            channelIds.contains(channel.url)
        }
        Logger.debug(">> ChannelRepository::loadFromCache() " +
                "loadedCount: ${list.size}, duplicateRemoved: ${duplicateRemoved.size}, limit: ${query.limit}")
        // Once the sync is complete, the deduplicated channels are used as they are. Otherwise
        // only channels the sync has fetched for this order, and that the sort-state check classes
        // as ADD against the oldest synced sort data, are kept.
        val filteredChannels = if (isSyncCompleted) {
            duplicateRemoved
        } else {
            val syncedChannelUrls = channelManager.cacheManager
                .getSyncedChannelUrls(sortOrder)
            val syncedChannels = duplicateRemoved.filter { channel ->
                syncedChannelUrls.contains(channel.url)
            }
            Logger.debug("duplicateRemoved: ${duplicateRemoved.size}, syncedChannels: ${syncedChannels.size}")
            val oldestSortComparisonData =
                channelManager.cacheManager.getOldestSortData(sortOrder)
            Logger.debug("oldestSyncedSortComparisonData: $oldestSortComparisonData")
            // Without oldest synced sort data no channel can be placed, so the page is empty.
            val syncedGroups = if (oldestSortComparisonData != null) {
                syncedChannels.groupBy { channel ->
                    val sortState = GroupChannelSortState(
                        sortOrder,
                        channel,
                        oldestSortComparisonData,
                        true,
                        channelIds.isEmpty(),
                        { query.matches(it) },
                        { channelIds.contains(it.url) }
                    )
                    sortState.calculateUpdateAction()
                }
            } else {
                Logger.debug("oldest comparison data null")
                emptyMap()
            }
            syncedGroups[ChangeType.ADD].orEmpty()
        }

        Logger.debug("++ filteredChannel size: ${filteredChannels.size}, limit: ${query.limit}")
        // Each channel is put in memory and read back by URL; entries that are not a GroupChannel
        // are dropped.
        val channels = filteredChannels.mapNotNull { channel ->
            channelManager.cacheManager.putChannelInMemory(channel)

            channelManager.cacheManager.getChannelFromCache(channel.url) as? GroupChannel
        }

        // For an empty page, hasMore is true while the sync is unfinished and false once it is
        // complete.
        if (channels.isEmpty()) {
            return Pair(!isSyncCompleted, emptyList())
        }

        // Example: with limit 20 and 12 channels, hasMore is false if the sync is complete and
        // true if it is not.
        val results = channels.subList(0, channels.size.coerceAtMost(query.limit))
        var hasMore = true
        if (results.size < query.limit && isSyncCompleted) {
            hasMore = false
        }

        Logger.debug("++ results.size=${results.size}, isSyncCompleted=$isSyncCompleted, hasMore=$hasMore")
        return Pair(hasMore, results)
    }

    /**
     * Replaces any previous change-log sync and runs the new one on the executor. Each result goes
     * to callback as Success, a SendbirdException goes as Failure, and a null callback drops both.
     */
    fun requestChangeLogs(tokenDataSource: TokenDataSource, callback: ResultCallback?) {
        Logger.debug(">> ChannelRepository::requestChangeLogs()")
        changeLogSync = ChannelChangeLogsSync(
            context,
            channelManager,
            ChangeLogParams.create(query).apply { isEnabled = true },
            tokenDataSource,
            true
        )

        ExecutorUtils.execute(executor) {
            try {
                changeLogSync?.run { result ->
                    notifyResult(callback, result)
                }
            } catch (e: SendbirdException) {
                Logger.error(e)
                callback?.onResult(Either.Failure(e))
            }
        }
    }

    private fun notifyResult(callback: ResultCallback?, result: ChannelChangeLogsResult) {
        callback?.onResult(Either.Success(result))
    }

    /**
     * Unless disabled, creates a cache-backed sync for this query only while the sync is
     * unfinished, then calls startSync in either case.
     */
    fun startChannelSync() {
        Logger.debug("startChannelSync. disabled: $disabled, syncCompleted: ${channelManager.cacheManager.isSyncCompleted()}")
        if (disabled) return

        if (!channelManager.cacheManager.isSyncCompleted()) {
            channelManager.cacheManager.createChannelSync(query).setUseCache(true)
        }
        channelManager.cacheManager.startSync()
    }

    /**
     * ADD records URLs so cache pages skip them, DELETE forgets them so they may be returned
     * again, and other change types leave the set as it is.
     */
    fun updateChannelIds(updateAction: ChangeType, channels: List<String>) {
        when (updateAction) {
            ChangeType.ADD -> {
                channelIds.addAll(channels)
            }
            ChangeType.DELETE -> {
                channelIds.removeAll(channels)
            }
            else -> {
                // Ignore
            }
        }
    }

    fun interface ResultCallback {
        fun onResult(result: Either<ChannelChangeLogsResult, SendbirdException>)
    }
}
