/*
 * Keeps the local channel cache in step with the server for each sort order by running two kinds
 * of background sync. A paged query sync records which channel urls have been fetched, and a
 * changelog sync applies later updates and deletions. startSync decides what to run, and each run
 * happens on its own single-thread executor. The run's finally block replaces or removes its sync,
 * so the next startSync starts fresh. Per-order url sets, tokens and a global completion flag live
 * in PreferenceStore, so restoreSyncState can reload them at construction. Once any order
 * completes, url tracking stops and only the changelog for the fastest order runs.
 */
package app.broadcast

import android.util.Log
import app.callbacks.ConnectionHandlerListener
import app.groupchannel.GroupChannel
import stats.LocalCacheEventStat
import app.concurrency.ExecutorFactory
import app.concurrency.IdGenerator
import app.concurrency.TimestampLog
import app.config.ChangeLogParams
import app.config.ChannelListQueryParams
import app.datasource.ChannelRepository
import app.error.SendbirdException
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import app.log.LogCategory
import app.log.LogLevel
import app.log.Logger
import app.messagecollection.ChangeType
import app.messagecollection.calculateUpdateAction
import app.preferences.PreferenceStore
import app.sdk.AppContext
import stats.CacheLookup
import stats.LoadType
import stats.StatsManager
import app.sync.ChannelChangeLogsResult
import app.sync.ChannelChangeLogsSync
import app.sync.ChannelSync
import app.sync.ChannelSyncResult
import app.sync.TokenDataSource

/**
 * The manager and the repository are passed into every ChannelSync, query and changelog sync built
 * here. The repository also resolves synced urls to channels and to sort data.
 */
internal class ChannelSyncManagerImpl(
    private val context: AppContext,
    private val channelManager: ChannelManager,
    private val channelDataSource: ChannelRepository,
    private val statCollectorManager: StatsManager
) : ChannelSyncManager {

    /**
     * Callbacks are invoked on the sync's executor thread, not on the caller's thread.
     */
    interface ChannelSyncListener {
        /**
         * onChannelSyncError fires when a run throws a SendbirdException. onChannelSyncDone fires
         * for each result the run reports, after that result's urls and token are recorded.
         */
        fun onChannelSyncError(channelSync: ChannelSync, error: SendbirdException)
        fun onChannelSyncDone(channelSync: ChannelSync, result: ChannelSyncResult)
    }

    interface ChangelogSyncListener {
        /**
         * Both methods receive the order the changelog sync was started for. onChangelogSyncDone
         * is called for every result, after its token is saved and its stat appended.
         */
        fun onChangelogSyncError(order: ChannelSortOrder, error: SendbirdException)
        fun onChangelogSyncDone(order: ChannelSortOrder, result: ChannelChangeLogsResult)
    }

    /**
     * The random suffix keeps this instance's handler id apart from other instances. Using the
     * same id lets removeConnectionHandler remove exactly what registerConnectionHandler added.
     */
    private val connectionHandlerId = "CSM_CONNECTION_HANDLER_ID_" + IdGenerator.generate()

    /**
     * Lower bound on a sync query's page size, applied in buildChannelSyncQuery.
     */
    private var minResultSize = 40

    /**
     * At most one query sync per order. startSync drives every entry here, and stopQuerySync
     * disposes and clears them all.
     */
    private val channelSyncs = ConcurrentHashMap<ChannelSortOrder, ChannelSync>()

    /**
     * An order has an entry only from its creation until its run ends or its submission fails, so
     * presence here means created or running.
     */
    private val changelogSyncs = ConcurrentHashMap<ChannelSortOrder, ChannelChangeLogsSync>()

    // Synced channel urls according to order
    private val syncedChannelUrls = ConcurrentHashMap<ChannelSortOrder, MutableSet<String>>()

    // The lastly received channel in each order according to order
    private val oldestChannelData = ConcurrentHashMap<ChannelSortOrder, GroupChannelSortData>()

    /**
     * Holds one monitor per sort order, indexed by numValue. Reads and writes of oldestChannelData
     * for an order take that order's monitor, so getOldestChannelData never interleaves with
     * setupOldestChannelData for the same order.
     */
    private val orderLocks = List(ChannelSortOrder.values().size) { Any() }

    /**
     * restoreSyncState only touches fields declared above this block, which Kotlin initialises
     * first. Moving those fields below init would leave them null during the restore.
     */
    init {
        TimestampLog.instance.record("csyncm1")
        restoreSyncState()
        TimestampLog.instance.record("csyncm2")
    }

    /**
     * Null means sync results and errors are only logged.
     */
    var channelSyncListener: ChannelSyncListener? = null

    internal var changelogSyncListener: ChangelogSyncListener? = null

    /**
     * Builds the sync from a new query made by buildChannelSyncQuery, so the caller's query object
     * is not changed. runChannelSync calls this from an executor thread, where it waits for the
     * instance monitor while startSync or stopSync hold it.
     */
    @Synchronized
    override fun createChannelSync(query: GroupChannelListQuery): ChannelSync {
        Logger.info(
            LogCategory.CHANNEL_SYNC, "createChannelSync. query order: ${query.order}"
        )

        val channelSync =
            ChannelSync(context, channelManager, buildChannelSyncQuery(query), "csm_${query.order}", false)

        channelSync.setUseCache(false)

        val prevChannelSync = channelSyncs[query.order]
        // A running sync for the same order stays registered. The new instance is still returned
        // to the caller, but it is not stored, so startSync will not drive it.
        if (prevChannelSync == null || !prevChannelSync.isRunning) {
            Logger.info(LogCategory.CHANNEL_SYNC, "set new channelSync for order: ${query.order}")
            channelSyncs[query.order] = channelSync
        }

        return channelSync
    }

    /**
     * Reports only what this manager tracks. startQuerySync adds an order, and the order is
     * removed when its run ends, when its submission fails, or when stopQuerySync clears the set.
     */
    override fun isSyncRunning(order: ChannelSortOrder): Boolean {
        val isRunning = runningSyncOrders.contains(order)

        Logger.verbose("sync running in order $order : $isRunning")

        return isRunning
    }

    /**
     * Orders whose query sync was submitted and has not finished. The concurrent key set lets
     * executor threads remove entries while startSync reads it.
     */
    private val runningSyncOrders: MutableSet<ChannelSortOrder> = ConcurrentHashMap.newKeySet()

    /**
     * Shares the instance monitor with createChannelSync, stopSync, applyChangelogs and
     * invalidateOrder, so these never interleave. The sync work itself runs on executors outside
     * this monitor.
     */
    override fun startSync(): Unit = synchronized(this) {
        Logger.instance.log(
            LogCategory.CHANNEL_SYNC,
            (LogLevel.DEBUG to ">> ChannelSyncManager::startChannelSync(). " +
                "useCache: ${context.isLocalCachingEnabled}, userId: ${context.currentUser?.userId}"),
            (LogLevel.INTERNAL to ">> ChannelSyncManager::startChannelSync(). " +
                "useCache: ${context.isLocalCachingEnabled}, disabled: ${syncDisabled}, userId: ${context.currentUser?.userId}")
        )

        // Disabled caching or the global switch tears down running syncs and the connection
        // handler instead of just returning.
        if (!context.isLocalCachingEnabled || syncDisabled) {
            // stopSync takes the same monitor this block already holds. JVM monitors are
            // reentrant, so the nested call proceeds.
            stopSync()
            return
        }

        if (context.isLoggedOut) {
            Logger.info(
                LogCategory.CHANNEL_SYNC,
                "-- return (A user is not exists. Connection must be made first.)"
            )
            stopSync()
            return
        }

        // Subscribes under this instance's fixed id, the same key that stopSync removes.
        registerConnectionHandler()

        val cachedOldestOrder = getFastestCompletedOrder()
        // Once any order has completed, only the changelog sync for the order that finished first
        // is started, and no query sync is resumed.
        if (isSyncCompleted() && cachedOldestOrder != null) {
            // The order comes from preferences, so this runs even when channelSyncs holds no entry
            // for it, for example after a restart.
            startChangelogSync(cachedOldestOrder)
            return@synchronized
        }

        // Only orders stored by createChannelSync are synced. With none stored, this pass starts
        // nothing beyond the connection handler.
        channelSyncs.forEach { entry ->
            val order = entry.key
            val channelSync = entry.value

            Logger.info(LogCategory.CHANNEL_SYNC, "order: $order, channelSync running: ${channelSync}")
            // The query sync is restarted when this manager no longer tracks the order as running,
            // or when the ChannelSync itself has stopped.
            if (!runningSyncOrders.contains(order) || !channelSync.isRunning) {
                startQuerySync(channelSync, order)
            }

            // Runs for every stored order, even one whose query sync is still running.
            // startChangelogSync itself skips an order whose changelog is created or running.
            startChangelogSync(order)
        }
    }

    override fun stopSync(): Unit = synchronized(this) {
        Logger.info(LogCategory.CHANNEL_SYNC, ">> ChannelSyncManager::stopChannelSync(). sync done: ${isSyncCompleted()}")

        stopQuerySync()
        stopChangelogsSync()
        removeConnectionHandler()
    }

    /**
     * Called only from startSync under the instance monitor, so the check and the put below cannot
     * interleave with another startSync.
     */
    private fun startChangelogSync(cachedOldestOrder: ChannelSortOrder) {
        Logger.info(LogCategory.CHANNEL_SYNC, "ChannelChangeLogsSync start: $cachedOldestOrder")
        val prevChangelogsSync = changelogSyncs[cachedOldestOrder]
        // isCreatedOrRunning also counts a sync that is created but not yet started. This keeps
        // two quick startSync calls from launching two changelog runs for one order.
        if (prevChangelogsSync?.isCreatedOrRunning == true) {
            Logger.info(
                LogCategory.CHANNEL_SYNC,
                "ChannelChangeLogsSync already running: $cachedOldestOrder"
            )
            return
        }
        val changelogsSync = createChangelogSync(cachedOldestOrder)

        // Stored before submission so the check above sees it at once. runChangelogSync's finally
        // block removes it.
        changelogSyncs[cachedOldestOrder] = changelogsSync

        // A new single-thread executor is used per start. shutdown in finally lets the submitted
        // task finish but accepts no further work, so the thread ends after this one run.
        val executorService =
            ExecutorFactory.instance.newSingleExecutor("csm-clse")
        try {
            executorService.submit {
                runChangelogSync(changelogsSync, cachedOldestOrder)
            }
        } catch (e: Exception) {
            Logger.error(
                LogCategory.CHANNEL_SYNC,
                "submit changelogsSync for $cachedOldestOrder  error: ${Logger.instance.stackTraceOf(e)}."
            )
            // When submission is rejected, the entry is removed so a later startSync does not
            // treat the order as created or running.
            changelogSyncs.remove(cachedOldestOrder)
        } finally {
            executorService.shutdown()
        }
    }

    /**
     * Runs on the executor thread. Only SendbirdException is caught; any other exception skips
     * both listener calls but still passes through finally.
     */
    private fun runChangelogSync(changeLogsSync: ChannelChangeLogsSync, cachedOldestOrder: ChannelSortOrder) {
        try {
            changeLogsSync.run { result ->
                Logger.info(LogCategory.CHANNEL_SYNC, "channel changelogs callback. result: $result")

                // The token from each callback is persisted per order, and the TokenDataSource in
                // createChangelogSync reads it back for the next request.
                result.token?.let {
                    saveSyncToken(cachedOldestOrder, it)
                }

                // Changelogs only adjust the synced url set while the initial sync is unfinished.
                if (!isSyncCompleted()) {
                    applyChangelogs(cachedOldestOrder, result)
                }

                // The stat and the done callback run for every result, including one with no
                // updates or deletions.
                appendChangelogSyncStat(result)
                changelogSyncListener?.onChangelogSyncDone(cachedOldestOrder, result)
            }

            Logger.info(LogCategory.CHANNEL_SYNC, "ChannelChangeLogsSync done: $cachedOldestOrder")
        } catch (e: SendbirdException) {
            Logger.error(
                LogCategory.CHANNEL_SYNC,
                "ChannelChangeLogsSync interrupted: $cachedOldestOrder, e: $e"
            )
            changelogSyncListener?.onChangelogSyncError(cachedOldestOrder, e)
        } finally {
            // The entry is removed however the run ends, so the next startChangelogSync for this
            // order creates a new sync.
            changelogSyncs.remove(cachedOldestOrder)
        }
    }

    private fun startQuerySync(sync: ChannelSync, cachedOldestOrder: ChannelSortOrder) {
        Logger.info(LogCategory.CHANNEL_SYNC, ">> ChannelSyncManager::startQuerySync() order=$cachedOldestOrder. syncCompleted: ${isSyncCompleted()}")
        if (isSyncCompleted()) {
            // No need to sync any more
            return
        }

        // Keeps a set already restored by restoreSyncState; only an order with no set gets a new
        // empty one.
        if (!syncedChannelUrls.containsKey(cachedOldestOrder)) {
            syncedChannelUrls[cachedOldestOrder] = HashSet<String>()
        }

        // Marked before submission so a second startSync in the meantime sees the order as
        // running. Every way out of the run, and a failed submit, removes it again.
        runningSyncOrders.add(cachedOldestOrder)

        val executorService = ExecutorFactory.instance.newSingleExecutor("csm-cse")
        try {
            executorService.submit {
                runChannelSync(sync, cachedOldestOrder)
            }
        } catch (e: Exception) {
            Logger.error(LogCategory.CHANNEL_SYNC, "submit channelSync for $cachedOldestOrder error: ${Logger.instance.stackTraceOf(e)}.")
            // On a rejected submission, createChannelSync stores a fresh sync for the same query
            // when the stored one is not running. This re-enters the monitor startSync already
            // holds.
            createChannelSync(sync.query)
            runningSyncOrders.remove(cachedOldestOrder)
        } finally {
            executorService.shutdown()
        }
    }

    /**
     * Each result that run reports is handled by onChannelSyncResult on this executor thread.
     */
    private fun runChannelSync(sync: ChannelSync, cachedOldestOrder: ChannelSortOrder) {
        try {
            sync.run { result ->
                onChannelSyncResult(sync, result, cachedOldestOrder)
            }

            // Reached only when run returns without throwing. Marking completion here also stops
            // every query sync through stopQuerySync.
            setSyncCompleted(cachedOldestOrder)
            Logger.info(LogCategory.CHANNEL_SYNC, "channelSync done: $cachedOldestOrder")
        } catch (e: SendbirdException) {
            Logger.info(
                LogCategory.CHANNEL_SYNC, "channelSync interrupted: $cachedOldestOrder, e: " + Log.getStackTraceString(
                    e
                )
            )
            channelSyncListener?.onChannelSyncError(sync, e)
        } finally {
            // Whether the run succeeds or fails, a fresh ChannelSync for the same query replaces
            // the finished one. createChannelSync only stores it because the entry is absent or no
            // longer running.
            createChannelSync(sync.query)
            // After a successful run, stopQuerySync has already cleared the map, so the fresh sync
            // becomes the only entry. startSync then takes the completed branch and never runs it.
            runningSyncOrders.remove(cachedOldestOrder)
        }
    }

    private fun onChannelSyncResult(sync: ChannelSync, result: ChannelSyncResult, cacheOldestOrder: ChannelSortOrder) {
        // For a page with urls a, b, c, all three join the order's synced set and are persisted.
        // The page token is saved as the resume point for buildChannelSyncQuery. c's sort data
        // then overwrites the reference that invalidateOrder just computed from the whole set.
        // Once sync is complete, invalidateOrder does nothing, but the token is still saved.
        if (result.urlList.isNotEmpty()) {
            invalidateOrder(cacheOldestOrder, result.urlList, null)
            saveSyncedToken(cacheOldestOrder, result.token)

            // The last url of the page, the oldest received, becomes this order's reference data. A
            // url with no query data in the repository leaves the previous value in place.
            result.urlList.lastOrNull()?.let { channelUrl ->
                synchronized(getOrderLock(cacheOldestOrder)) {
                    val latestChannelData = channelDataSource.getChannelSortData(channelUrl)

                    if (latestChannelData != null) {
                        oldestChannelData[cacheOldestOrder] = latestChannelData
                    }
                }
            }
        }

        appendChannelSyncStat(cacheOldestOrder)
        channelSyncListener?.onChannelSyncDone(sync, result)
    }

    /**
     * Also empties runningSyncOrders. A run still finishing on its executor later stores a fresh
     * sync through createChannelSync in its finally block.
     */
    private fun stopQuerySync() {
        Logger.info(LogCategory.CHANNEL_SYNC, ">> ChannelSyncManager::stopQuerySync(). sync done: ${isSyncCompleted()}")

        channelSyncs.values.forEach {
            it.dispose()
        }
        channelSyncs.clear()
        runningSyncOrders.clear()
    }

    private fun setSyncCompleted(order: ChannelSortOrder) {
        Logger.info(LogCategory.CHANNEL_SYNC, ">> ChannelSyncManager::setSyncCompleted() order=$order")
        // Completion is global, not per order. The first order to finish sets the flag, is
        // recorded as the fastest order, and clears the stored url lists of all three orders.
        // After that, isSyncCompleted short-circuits all url bookkeeping.
        PreferenceStore.instance.run {
            putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
            // numValue is stored so that getFastestCompletedOrder can map it back with
            // fromNumValue.
            putInt("KEY_FASTEST_COMPLETED_ORDER", order.numValue)
            remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
            remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
            remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
        }

        stopQuerySync()
    }

    private fun restoreSyncState() {
        // With sync complete, syncedChannelUrls stays empty and oldestChannelData stays unset.
        if (isSyncCompleted()) {
            Logger.info(LogCategory.CHANNEL_SYNC, "Not loading any synced channel urls. sync is already complete.")
            // No need to load synced urls
            return
        }

        // Only these three orders are read back, so any other order starts with no url set and no
        // reference data after construction.
        PreferenceStore.instance.run {
            // An empty stored string is skipped. Otherwise "".split(",") would give a set holding
            // one empty url.
            getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")?.takeIf {
                it.isNotEmpty()
            }?.let {
                // For a stored "a,b,a" this gives [a, b, a], which toMutableSet reduces to {a, b}.
                val set = it.split(",")
                Logger.error(LogCategory.CHANNEL_SYNC, "last message : ${set.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[ChannelSortOrder.LATEST_LAST_MESSAGE] = set.toMutableSet()
            }

            TimestampLog.instance.record("csyncm2")

            getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")?.takeIf {
                it.isNotEmpty()
            }?.let {
                val set = it.split(",")
                Logger.error(LogCategory.CHANNEL_SYNC, "chronological : ${set.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[ChannelSortOrder.CHRONOLOGICAL] = set.toMutableSet()
            }

            TimestampLog.instance.record("csyncm3")

            getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")?.takeIf {
                it.isNotEmpty()
            }?.let {
                val set = it.split(",")
                Logger.error(LogCategory.CHANNEL_SYNC, "alpha: ${set.joinToString(prefix = "[", postfix = "]")}")
                syncedChannelUrls[ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL] = set.toMutableSet()
            }
        }

        // Runs after all three sets are loaded. setupOldestChannelData resolves each url through
        // the repository, so only channels still stored count.
        ChannelSortOrder.LATEST_LAST_MESSAGE.let { order ->
            synchronized(getOrderLock(order)) {
                setupOldestChannelData(order)
            }
        }

        ChannelSortOrder.CHRONOLOGICAL.let { order ->
            synchronized(getOrderLock(order)) {
                setupOldestChannelData(order)
            }
        }

        ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL.let { order ->
            synchronized(getOrderLock(order)) {
                setupOldestChannelData(order)
            }
        }
    }

    /**
     * Callers hold the order's lock, because this method takes none itself. Example: for synced
     * urls a, b, c where only a and c resolve, whichever of a and c sorts last becomes the
     * reference. If none resolve, the old reference stays, even if its url has since been removed
     * from the set.
     */
    private fun setupOldestChannelData(order: ChannelSortOrder) {
        Logger.debug("setupOldestChannelComparisonData: $order, syncCompleted: ${isSyncCompleted()}")

        if (isSyncCompleted()) return

        val channelList =
            syncedChannelUrls[order]?.mapNotNull { getChannelByUrl(it) } ?: emptyList()

        // Urls whose channel is no longer in the repository were already dropped by mapNotNull.
        // The last channel under this order's comparator, the oldest, becomes the reference, and
        // if no channel resolves, the previous value is kept.
        val sortedList = channelList.sortedWith { channel1, channel2 ->
            compareChannelsByOrder(order, channel1, channel2)
        }

        val oldestChannel = sortedList.lastOrNull()

        if (oldestChannel != null) {
            oldestChannelData[order] = GroupChannelSortData.fromChannel(oldestChannel)
            Logger.verbose("new oldest data for $order = ${oldestChannelData[order]}")
        }
    }

    /**
     * Removes only the handler subscribed under this instance's id, so other subscribers stay in
     * place.
     */
    fun removeConnectionHandler() {
        context.connectionHandlers.remove(connectionHandlerId)
    }

    fun registerConnectionHandler() {
        context.connectionHandlers.subscribe(
            connectionHandlerId,
            object : ConnectionHandlerListener {
                override fun onConnected() {}
                // Only a successful reconnect restarts sync. startSync re-checks caching, the user
                // and completion itself.
                override fun onReconnectSucceeded() {
                    startSync()
                }

                override fun onReconnectStarted(userId: String) {}
                override fun onReconnectFailed(userId: String) {}
                override fun onDisconnected() {}
            },
            true
        )
    }

    /**
     * Null when no order has completed. Otherwise the stored number is mapped back with
     * fromNumValue.
     */
    private fun getFastestCompletedOrder(): ChannelSortOrder? {
        return PreferenceStore.instance.run {
            getNumber("KEY_FASTEST_COMPLETED_ORDER")?.let {
                ChannelSortOrder.fromNumValue(it.toInt())
            }
        }
    }

    /**
     * The changelog token, kept under changelogsTokenKey. It is separate from the query paging
     * token that loadSyncedToken reads.
     */
    private fun getSyncToken(order: ChannelSortOrder): String? {
        return PreferenceStore.instance.getString(changelogsTokenKey(order))
    }

    private fun saveSyncToken(order: ChannelSortOrder, token: String) {
        PreferenceStore.instance.putString(changelogsTokenKey(order), token)
    }

    /**
     * The query paging token saved from each non-empty sync page. buildChannelSyncQuery resumes
     * from it, and applyChangelogs passes true to GroupChannelSortState when it is missing or
     * empty.
     */
    private fun loadSyncedToken(order: ChannelSortOrder): String? {
        return PreferenceStore.instance.getString(order.syncedTokenKey)
    }

    private fun saveSyncedToken(order: ChannelSortOrder, token: String) {
        PreferenceStore.instance.putString(order.syncedTokenKey, token)
    }

    /**
     * Requires numValue to lie in 0 until ChannelSortOrder.values().size, because it indexes
     * orderLocks directly; any other value throws IndexOutOfBoundsException.
     */
    private fun getOrderLock(order: ChannelSortOrder): Any {
        return orderLocks[order.numValue]
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see later updates.
     */
    fun getSyncedChannelUrlsMap() : Map<ChannelSortOrder, Set<String>> {
        return syncedChannelUrls
    }

    /**
     * applyChangelogs and invalidateOrder replace an order's set rather than change it in place,
     * so a caller keeps the set as it was when fetched.
     */
    override fun getSyncedChannelUrls(order: ChannelSortOrder): Set<String> {
        return syncedChannelUrls.get(order) ?: emptySet()
    }

    /**
     * Takes the order's lock, so it never reads while setupOldestChannelData or
     * onChannelSyncResult is writing that order.
     */
    override fun getOldestSortData(order: ChannelSortOrder): GroupChannelSortData? {
        return synchronized(getOrderLock(order)) {
            oldestChannelData.get(order)
        }
    }

    /**
     * Reads PreferenceStore on every call, so the flag survives restarts. A missing value counts
     * as not completed.
     */
    override fun isSyncCompleted(): Boolean {
        return PreferenceStore.instance.run {
            getBoolean("KEY_CHANNEL_SYNC_COMPLETE") ?: false
        }
    }

    @Synchronized
    fun applyChangelogs(cacheOldestOrder: ChannelSortOrder, result: ChannelChangeLogsResult) {
        val syncDone = isSyncCompleted()
        Logger.info(LogCategory.CHANNEL_SYNC,
            "syncDone: $syncDone, order : $cacheOldestOrder, " +
                "updated: ${result.updatedChannelUrls.size}," +
                " deleted: ${result.deletedChannelUrls.size}"
        )

        // && binds tighter than ||, so this returns when both lists are empty, or whenever sync
        // has completed.
        if (result.updatedChannelUrls.isEmpty() && result.deletedChannelUrls.isEmpty() || syncDone) return

        // Updated urls that the repository cannot resolve to a GroupChannel are dropped before
        // classification.
        val updatedChannels =
            result.updatedChannelUrls.mapNotNull { channelUrl -> getChannelByUrl(channelUrl) }

        val sortData = getOldestSortData(cacheOldestOrder)
        // Each updated channel is classified by calculateUpdateAction against the order's
        // reference data and synced set. Only the ADD group is used, so channels classified any
        // other way are neither added nor removed here.
        val filteredUpdatedChannels = updatedChannels.groupBy {
            // The arguments are: the order, the channel, the reference data, and whether sync is
            // unfinished (always true here, since the method returned earlier otherwise). Then
            // come whether the paging token is missing or empty, a lambda that always returns
            // true, and a membership test against the order's current synced set.
            val sortState = GroupChannelSortState(
                cacheOldestOrder,
                it,
                sortData,
                !isSyncCompleted(),
                loadSyncedToken(cacheOldestOrder)?.isEmpty() ?: true,
                { true }
            ) { channel ->
                syncedChannelUrls.get(cacheOldestOrder)?.contains(channel.url) ?: false
            }

            sortState.calculateUpdateAction()
        }

        // Example: updated [a, b, c] where only b classifies as ADD, and deleted [c]. b is added,
        // c is removed if present, and a stays as it was.
        val channelToAdd = filteredUpdatedChannels[ChangeType.ADD] ?: emptyList()

        syncedChannelUrls.get(cacheOldestOrder).let { oldSet ->
            val newSet = oldSet?.toMutableSet() ?: mutableSetOf()
            newSet.addAll(channelToAdd.map { channel -> channel.url })
            // Deletions are applied after additions, so a url present in both the updated and
            // deleted lists ends up removed.
            newSet.removeAll(result.deletedChannelUrls.toSet())

            // The new set is written as a comma-joined string that restoreSyncState splits back.
            // An empty set is stored as an empty string, which restoreSyncState skips.
            syncedChannelUrls[cacheOldestOrder] = newSet

            PreferenceStore.instance.putString(
                getSyncedChannelUrlsKey(cacheOldestOrder),
                newSet.joinToString(",")
            )
        }

        // The reference is recomputed from the new set under the order's lock, while the instance
        // monitor is still held.
        synchronized(getOrderLock(cacheOldestOrder)) {
            setupOldestChannelData(cacheOldestOrder)
        }
    }

    /**
     * Unlike applyChangelogs, this adds every given url without classification.
     * onChannelSyncResult calls it from the query sync's executor thread.
     */
    @Synchronized
    override fun invalidateOrder(order: ChannelSortOrder, addedOrUpdatedChannelUrls: List<String>?, deletedChannelUrls: List<String>?) {
        val syncDone = isSyncCompleted()
        Logger.info(LogCategory.CHANNEL_SYNC, "syncDone: $syncDone, order : $order, added : ${addedOrUpdatedChannelUrls?.size}")

        if (syncDone) return

        syncedChannelUrls.let {
            // When both lists are null, the set is unchanged but is still persisted and the
            // reference data is still recomputed.
            val newSet = it[order]?.toMutableSet() ?: mutableSetOf()
            addedOrUpdatedChannelUrls?.toList()?.let { addedUrls -> newSet.addAll(addedUrls) }
            deletedChannelUrls?.let { deletedUrls -> newSet.removeAll(deletedUrls.toSet()) }
            it[order] = newSet

            PreferenceStore.instance.putString(
                getSyncedChannelUrlsKey(order),
                newSet.joinToString(",")
            )
        }

        synchronized(getOrderLock(order)) {
            setupOldestChannelData(order)
        }
    }

    /**
     * Returns null both when the repository has no channel for the url and when the one it has is
     * not a GroupChannel.
     */
    private fun getChannelByUrl(channelUrl: String): GroupChannel? {
        return channelDataSource.getChannel(channelUrl) as? GroupChannel
    }

    /**
     * Example: 3 updated and 1 deleted give CACHE_MISS, length 3 and oldestMessage "1". Only 0 and
     * 0 give CACHE_HIT.
     */
    private fun appendChangelogSyncStat(result: ChannelChangeLogsResult) {
        Logger.debug(
            "appendChannelChangelogSyncLocalCacheEventStat(updated: ${result.updatedChannelUrls.size}, " +
                "deleted: ${result.deletedChannelUrls.size})"
        )
        var statResults = ""
        // No stat is appended when there is no current user, because evaluating the userId
        // argument returns from the function before appendStat runs.
        statCollectorManager.appendStat(
            LocalCacheEventStat(
                conversation = statResults,
                timestamp = 0,
                loadType = LoadType.CHANNEL_CHANGE_LOG_SYNC,
                cacheLookup =
                if (result.updatedChannelUrls.size + result.deletedChannelUrls.size == 0) CacheLookup.CACHE_HIT
                else CacheLookup.CACHE_MISS,
                length = result.updatedChannelUrls.size,
                oldestMessage = result.deletedChannelUrls.size.toString(),
                useCache = context.isLocalCachingEnabled,
                userId = context.currentUser?.userId ?: return
            )
        )
    }

    /**
     * This also returns early without appending when there is no current user. length carries the
     * session's elapsed milliseconds, and oldestMessage carries the order's value.
     */
    private fun appendChannelSyncStat(order: ChannelSortOrder) {
        Logger.debug("appendChannelSyncLocalCacheEventStat(order: $order, currentUser: ${context.currentUser?.userId})")
        var statResults = ""
        statCollectorManager.appendStat(
            LocalCacheEventStat(
                conversation = statResults,
                timestamp = 0,
                loadType = LoadType.CHANNEL_BACK_SYNC,
                cacheLookup = CacheLookup.CACHE_FETCH,
                length = context.sessionState.getElapsedMillis(),
                oldestMessage = order.value,
                useCache = context.isLocalCachingEnabled,
                userId = context.currentUser?.userId ?: return
            )
        )
    }

    private fun buildChannelSyncQuery(origin: GroupChannelListQuery): GroupChannelListQuery {
        // Sync pages are never smaller than minResultSize. For example, a limit of 20 becomes 40,
        // while 100 stays 100.
        val limit =
            max(origin.limit, minResultSize)

        val channelListQueryParams = ChannelListQueryParams(
            order = origin.order,
            includeEmpty = true,
            limit = limit
        ).apply {
            when (origin.order) {
                ChannelSortOrder.LATEST_LAST_MESSAGE -> includeChatNotification =
                    PreferenceStore.instance.getBoolean("KEY_CHANGELOG_INCLUDE_CHAT_NOTIFICATIONS")
                        ?: false

                // The metadata order key is copied only for METADATA_VALUE_ALPHABETICAL. Other
                // orders leave it unset.
                ChannelSortOrder.METADATA_VALUE_ALPHABETICAL -> metaDataOrderKey =
                    origin.metaDataOrderKeyFilter

                else -> {}
            }
        }

        // Only the order, the limit and the per-order extras are copied from origin. Its other
        // filters are not carried into the sync query.
        val syncQuery = GroupChannelListQuery(
            context, channelManager, channelListQueryParams
        )

        // Resumes from the value saved for this order by saveSyncedToken.
        syncQuery.token = loadSyncedToken(origin.order) ?: ""

        return syncQuery
    }

    /**
     * context and channelManager are copied into locals for the anonymous TokenDataSource.
     * getDefaultTimestamp reads context.changelogBaseTs each time it is called.
     */
    private fun createChangelogSync(channelSortOrder: ChannelSortOrder): ChannelChangeLogsSync {
        val context = this.context
        val channelManager = this.channelManager
        val changeLogParams = ChangeLogParams().apply {
            includeEmpty = true
            includeFrozen = true
            includeChatNotification =
                PreferenceStore.instance.getBoolean("KEY_CHANGELOG_INCLUDE_CHAT_NOTIFICATIONS")
                    ?: false
        }

        // getToken returns the stored changelog token, or null. clearToken stores an empty string
        // under the key instead of removing it, and getToken returns that stored value as is.
        val dataSource = object : TokenDataSource {
            override fun getToken(): String? {
                    val lastToken = getSyncToken(channelSortOrder)?.also {
                        Logger.info(
                            LogCategory.CHANNEL_SYNC,
                            "lastToken order: $channelSortOrder, $it, " +
                                "syncCompleted: ${isSyncCompleted()}"
                        )
                    }

                    return lastToken
                }
            override fun getDefaultTimestamp(): Long? {
                    return context.changelogBaseTs
                }

            override fun clearToken() {
                Logger.info(LogCategory.CHANNEL_SYNC, "isChannelSyncCompleted: ${isSyncCompleted()}")

                saveSyncToken(channelSortOrder, "")
            }
        }

        return ChannelChangeLogsSync(
            context, channelManager, changeLogParams, dataSource, false
        ).apply { setUseCache(false) }
    }

    /**
     * Passes the order both as itself and through its channelSortOrder property.
     * setupOldestChannelData takes the channel that sorts last under this comparison as the
     * oldest.
     */
    private fun compareChannelsByOrder(order: ChannelSortOrder, channel1: GroupChannel, channel2: GroupChannel): Int {
        return GroupChannel.Companion.compare(
            channel1,
            channel2,
            order,
            order.channelSortOrder
        )
    }

    /**
     * Disposes and forgets every changelog sync. A run still on its executor later removes the
     * entry for its order, by key, in its finally block.
     */
    private fun stopChangelogsSync() {
        Logger.info(LogCategory.CHANNEL_SYNC, ">> ChannelSyncManager::stopChangelogsSync(). sync done: ${isSyncCompleted()}")

        changelogSyncs.values.forEach { changelogsSync ->
            changelogsSync.dispose()
        }
        changelogSyncs.clear()
    }

    companion object {
        /**
         * Process-wide switch that is checked only in startSync. Setting it does not stop syncs
         * that are already running.
         */
        var syncDisabled: Boolean = false
    }
}
