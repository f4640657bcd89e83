/*
 * Runs per-channel message sync on a fixed pool of worker threads. run creates or reuses one
 * MessageSyncRunner per channel url, queues the event on it and offers the runner to workQueue,
 * from which each worker loop takes runners and runs them. startMessageSync sizes the pool,
 * restarts it only when the count changes and carries queued events over; cancel and
 * disposeChannel dispose runners and drop them from the queue. Sync stays stopped while local
 * caching is off, the disabled flag is set, the user is logged out or the cache is being emptied.
 */
package app.message.send

import app.broadcast.ChannelManager
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.error.SendbirdException
import app.groupchannel.withChannelType
import app.log.LogCategory
import app.log.Logger
import app.sdk.AppContext
import app.state.ListenerBroadcaster
import app.state.ListenerRegistry
import stats.LoadType
import stats.CacheLookup
import stats.StatsManager
import app.messagecollection.UpsertPolicy
import app.sync.MessageChangeLogsResult
import app.sync.MessageSyncResult
import app.sync.SyncEvent
import app.sync.BaseSync.ResultListener
import stats.LocalCacheEventStat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min

/**
 *  Synchronizes message data in channels.
 */
internal class MessageSyncManager(
    private val context: AppContext,
    private val channelManager: ChannelManager,
    private val statsCollectorManager: StatsManager,
    private val messageSyncLifeCycleBroadcaster: ListenerBroadcaster<SyncLifeCycleListener> = ListenerBroadcaster(false),
) : MessageSyncService,
    ListenerRegistry<MessageSyncManager.SyncLifeCycleListener> by messageSyncLifeCycleBroadcaster {
    /**
     * Copied to each runner as changeLogsListener when the runner is created; changing it later
     * does not reach existing runners.
     */
    var listener: ChannelSyncCallback? = null

    /**
     * Current pool size; zero means stopped, and startMessageSync compares against it to skip a
     * restart with the same count.
     */
    private val activeWorkers = AtomicInteger(0)
    private var workerExecutor: ExecutorService? = null

    /**
     * A runner is offered once per run call, so it can appear several times and run again for
     * later events.
     */
    private val workQueue = LinkedBlockingDeque<MessageSyncRunner>()
    /**
     * Holds at most one runner per channel url; later run calls for that url reuse it.
     */
    private val runners = ConcurrentHashMap<String, MessageSyncRunner>()

    /**
     * Disposes every runner, empties the queue and waits for the pool to shut down; the next run
     * call restarts sync through restartSyncIfStopped.
     */
    @Synchronized
    override fun cancel() {
        Logger.debug(LogCategory.MESSAGE_SYNC, "MessageSyncManager::stopMessageSync")
        activeWorkers.set(0)
        runners.values.forEach {
            it.dispose()
        }
        runners.clear()
        workQueue.clear()
        workerExecutor?.let { ExecutorUtils.shutdownAndWait(it) }
        workerExecutor = null
    }

    override fun startMessageSync() {
        // maxWorkers is 100, so this normally yields min(100, 4) = 4 workers.
        val maxWorker = maxWorkers
        val workers = min(maxWorker, 4)
        startMessageSync(workers)
    }

    override fun disposeChannels(channelUrls: Collection<String>) {
        if (channelUrls.isEmpty()) return
        Logger.debug(LogCategory.MESSAGE_SYNC, "dispose ${channelUrls.size} channels")
        channelUrls.forEach { channelUrl ->
            disposeChannel(channelUrl)
        }
    }

    @Synchronized
    fun disposeChannel(channelUrl: String) {
        Logger.debug(LogCategory.MESSAGE_SYNC, "dispose $channelUrl")
        // Matching runners are collected first and removed afterwards, rather than being removed
        // while the deque is iterated.
        val victim = ArrayList<MessageSyncRunner>()
        workQueue.forEach { eachWorker ->
            if (eachWorker.channelUrl == channelUrl) {
                victim.add(eachWorker)
            }
        }
        victim.forEach {
            it.dispose()
        }
        workQueue.removeAll(victim)
        runners.remove(channelUrl)?.dispose()
    }

    @Synchronized
    fun restartSyncIfStopped() {
        // Restarts only when no executor exists or it is no longer enabled, for example after
        // cancel.
        if (!context.isLocalCachingEnabled || disabled) return
        val executor = workerExecutor
        if (executor == null || !ExecutorUtils.isEnabled(executor)) {
            Logger.debug(LogCategory.MESSAGE_SYNC, "restarting sync")
            startMessageSync()
        }
    }

    /**
     * Starts the sync workers.
     *
     * @param maxWorkerCount The maximum number of API calls executed at the same time.
     */
    @Synchronized
    private fun startMessageSync(maxWorkerCount: Int) {
        Logger.debug(LogCategory.MESSAGE_SYNC, "MessageSyncManager::startMessageSync(). maxApiCall: $maxWorkerCount")
        Logger.dev(LogCategory.MESSAGE_SYNC, "MessageSyncManager::startMessageSync(). disabled: $disabled")
        if (!context.isLocalCachingEnabled || disabled) {
            cancel()
            return
        }
        if (context.isLoggedOut) {
            Logger.debug(LogCategory.MESSAGE_SYNC, "-- return (A user is not exists. Connection must be made first.)")
            cancel()
            return
        }
        if (channelManager.cacheManager.getEmptying().get()) {
            Logger.debug(LogCategory.MESSAGE_SYNC, "reducing db size. will start when done")
            cancel()
            return
        }
        // The new count is stored before any check; when it equals the previous count, the running
        // pool is kept unchanged.
        val prevMax = activeWorkers.getAndSet(maxWorkerCount)
        if (prevMax == maxWorkerCount) {
            Logger.debug(LogCategory.MESSAGE_SYNC, "same number of workers")
            return
        }
        if (maxWorkerCount <= 0) {
            cancel()
            return
        }
        // Pending params of the old runners are gathered before the runners are disposed and
        // dropped. They are queued again on the new executor below, so resizing loses no queued
        // sync and runs none twice.
        val terminatedParams = runners.values.flatMapTo(mutableListOf()) {
            it.paramsQueue
        }
        runners.values.forEach { it.dispose() }
        runners.clear()
        workQueue.clear()
        workerExecutor?.let { ExecutorUtils.shutdownAndWait(it) }
        // Each of the maxWorkerCount threads runs one workerLoop, so every thread blocks on
        // workQueue.
        val exec = ExecutorFactory.newFixedExecutor(maxWorkerCount, "msm-mse")
        repeat(maxWorkerCount) {
            ExecutorUtils.submitOrNull(exec) {
                workerLoop(it, exec)
            }
        }
        workerExecutor = exec
        // The carried-over events are run again with a listener that records a back-sync stat,
        // replacing the runners' original syncHandler.
        terminatedParams.forEach { params ->
            run(params, ResultListener { result ->
                logSyncStat(params, this, result)
            })
        }
    }

    /**
     * Loops until the executor is shut down or local caching is turned off. take blocks while the
     * queue is empty; the interrupt from shutdown, or any exception from a runner, is caught and
     * logged, and the loop condition then decides whether to continue.
     */
    private fun workerLoop(index: Int, exec: ExecutorService) {
        Logger.debug(LogCategory.MESSAGE_SYNC, "running worker#$index.")
        while (ExecutorUtils.isEnabled(exec) && context.isLocalCachingEnabled) {
            var current: MessageSyncRunner? = null
            try {
                Logger.debug(LogCategory.MESSAGE_SYNC, "worker#$index waiting...")
                current = workQueue.take()
                Logger.debug(LogCategory.MESSAGE_SYNC, "worker#$index take $current, remaining queueSize: ${workQueue.size}")
                current.run()
                Logger.debug(LogCategory.MESSAGE_SYNC, "worker#$index run done for $current")
            } catch (e: Exception) {
                Logger.debug(LogCategory.MESSAGE_SYNC, "worker#$index interrupted $current")
            }
        }
        Logger.debug(LogCategory.MESSAGE_SYNC, "finished worker#$index")
    }

    /**
     * Queues a sync run for the channel of [params].
     *
     * @param params         The parameters of the sync run.
     * @param callback       To be called when fetch result are handled.
     */
    @Synchronized
    override fun run(
        params: SyncEvent,
        callback: ResultListener<MessageSyncResult>?
    ) {
        // Prerequisites:
        // - The target channel must not be a broadcast channel.
        val isBroadCast = params.channel.withChannelType { it.isSuper } ?: false
        // Super channels, channels that report no sync is needed, and disabled local caching are
        // all ignored without calling the callback.
        if (!context.isLocalCachingEnabled || !params.channel.isSyncRequired() || isBroadCast) return
        Logger.debug(LogCategory.MESSAGE_SYNC, "MessageSyncManager:run=$params")
        // Makes sure workers exist before the runner is queued, so a run after cancel is not left
        // waiting.
        restartSyncIfStopped()
        val channelUrl = params.channel.url
        var runner = runners[channelUrl]
        if (runner == null) {
            Logger.debug(LogCategory.MESSAGE_SYNC, "creating new runner")
            runner = MessageSyncRunner(
                context,
                channelManager,
                params.channel.url,
                params.channel.channelType,
                messageSyncLifeCycleBroadcaster
            )
            runner.changeLogsListener = listener
            // The callback is kept only when the runner is created; callbacks passed for a channel
            // that already has a runner are not used.
            runner.syncHandler = callback
            runners[channelUrl] = runner
        }
        runner.enqueue(params)
        workQueue.offer(runner)
    }

    interface ChannelSyncCallback {
        fun onSuccess(channelUrl: String, result: MessageChangeLogsResult)

        fun onError(channelUrl: String, e: SendbirdException)
    }

    interface SyncLifeCycleListener {
        fun onSyncStarted(runner: MessageSyncRunner, event: SyncEvent)

        fun onSyncFinished(runner: MessageSyncRunner, event: SyncEvent, e: Exception?)
    }

    internal companion object {
        @JvmField
        internal var disabled = false

        internal fun defaultFetchLimit(): Int = DEFAULT_FETCH_LIMIT

        private const val DEFAULT_FETCH_LIMIT = 100

        internal val maxWorkers
            get() = maxWorkerCount

        private var maxWorkerCount = 100

        /**
         * Records a BACK_SYNC cache-fetch stat for the channel, stamped with the session's elapsed
         * time.
         */
        private fun logSyncStat(
            m: SyncEvent,
            manager: MessageSyncManager,
            it: MessageSyncResult
        ) {
            manager.statsCollectorManager.appendStat(
                LocalCacheEventStat(
                    m.channel.url,
                    -1,
                    LoadType.BACK_SYNC,
                    CacheLookup.CACHE_FETCH,
                    manager.context.sessionState.getElapsedMillis(),
                    UpsertPolicy.CACHE_AND_REPLACE_BY_API.name,
                    true,
                    null
                )
            )
        }

    }
}
