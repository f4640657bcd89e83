/*
 * Keeps one channel's message cache in sync by draining a queue of SyncEvent objects on a write
 * executor, while change-log syncing runs separately on a close executor. enqueue adds events, and
 * run submits one task that polls until the queue is empty. For each event, that task refetches
 * the channel, picks a MessageSync from the event's trigger and the channel's current message
 * chunk, and runs it with syncHandler, with lifecycle listeners told when each event starts and
 * finishes. The change-log sync keeps its paging token in changeLogsToken and reports to
 * changeLogsListener; dispose clears the queue, disposes the running sync and shuts down both
 * executors.
 */
package app.message.send

import app.broadcast.ChannelManager
import app.concurrency.Either
import app.concurrency.ExecutorFactory
import app.concurrency.isAlive
import app.concurrency.shutdownSafely
import app.concurrency.submitIfEnabled
import app.config.MessageChangeLogsParams
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import app.groupchannel.withChannelType
import app.log.LogCategory
import app.log.Logger
import app.sdk.AppContext
import app.state.ListenerBroadcaster
import app.sync.BaseSync
import app.sync.ChunkFetchEvent
import app.sync.CreateMessageChunkSync
import app.sync.ExtendMessageChunkSync
import app.sync.FetchLimitEvent
import app.sync.MessageChangeLogsResult
import app.sync.MessageChangeLogsSync
import app.sync.MessageSync
import app.sync.MessageSyncResult
import app.sync.SyncEvent
import app.sync.SyncTrigger
import app.sync.TsRangeEvent
import app.message.send.MessageSyncManager.ChannelSyncCallback
import app.message.send.MessageSyncManager.SyncLifeCycleListener
import app.sync.TokenDataSource
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.atomic.AtomicReference

internal class MessageSyncRunner(
    private val context: AppContext,
    private val channelManager: ChannelManager,
    val channelUrl: String,
    private val channelType: ChannelType,
    private val syncLifeCycleBroadcaster: ListenerBroadcaster<SyncLifeCycleListener>,
) {
    /**
     * The change-log token source and onChangeLogsResult share this token. It starts as an empty
     * string, clearToken resets it to an empty string, and only a non-empty result token replaces
     * it.
     */
    private val changeLogsToken = AtomicReference("")

    var changeLogsListener: ChannelSyncCallback? = null
    /**
     * enqueue adds to the tail and run polls from the head, so events are handled in the order
     * they were added; dispose empties the queue.
     */
    val paramsQueue: BlockingQueue<SyncEvent> = LinkedBlockingDeque()

    private val writeExecutor: ExecutorService = ExecutorFactory.newSingleExecutor("msw-we")
    private val closeExecutor: ExecutorService = ExecutorFactory.newSingleExecutor("msw-clse")
    /**
     * Holds the sync chosen for the latest event. It is reassigned for every event, is null when
     * an event maps to no sync, and is disposed by dispose.
     */
    private var runningSync: MessageSync? = null

    /**
     * This listener is passed to each MessageSync the runner starts, so it receives all of their
     * results.
     */
    var syncHandler: BaseSync.ResultListener<MessageSyncResult>? = null

    fun enqueue(params: SyncEvent) {
        Logger.debug("add($params). current count: ${paramsQueue.size}")
        paramsQueue.add(params)
    }

    /**
     * The queue is cleared before the running sync is disposed, so a loop already inside run finds
     * nothing more to poll after its current event.
     */
    fun dispose() {
        Logger.debug("dispose(). runningMessageSync=$runningSync")
        paramsQueue.clear()
        runningSync?.dispose()
        writeExecutor.shutdownSafely()
        closeExecutor.shutdownSafely()
    }

    fun run() {
        Logger.info("run($channelUrl). sync count: ${paramsQueue.size}")
        // Nothing is submitted when the queue is empty or writeExecutor.isAlive is false, and in
        // both cases no lifecycle callbacks fire.
        if (paramsQueue.isEmpty()) {
            return
        }
        if (!writeExecutor.isAlive) {
            return
        }
        var exception: Exception? = null
        var currentParams: SyncEvent? = null
        try {
            // get() blocks the caller until the whole loop ends, and a throw inside the task
            // surfaces from get as an ExecutionException. If submitIfEnabled yields null, the safe
            // call skips waiting.
            writeExecutor.submitIfEnabled {
                while (true) {
                    // The loop ends when poll finds the queue empty or when any step throws, and
                    // events enqueued while it runs are handled by the same task.
                    val params = paramsQueue.poll() ?: return@submitIfEnabled

                    Logger.debug("sync params: $params")
                    // This is recorded before fetchChannel, so the outer catch can still report
                    // the event if the fetch throws.
                    currentParams = params

                    // The channel is fetched again for each event, with the cache allowed, so each
                    // choice below reads its current message chunk.
                    val channel = channelManager.fetchChannel<BaseChannel>(
                        channelType = channelType,
                        isInternal = true,
                        channelUrl = channelUrl,
                        allowCache = true,
                    )
                    Logger.debug("run for channel ${channel.url}, ${System.identityHashCode(channel)}")

                    // A CONSTRUCTOR event also starts change-log syncing on closeExecutor. A FETCH
                    // event only caches chunks and always yields null, and a DISPOSE event may
                    // create or extend a chunk.
                    runningSync = when (params.trigger) {
                        SyncTrigger.CONSTRUCTOR -> {
                            startChangeLogsSync()
                            syncFromConstructor(channel, params)
                        }

                        SyncTrigger.FETCH -> syncFromFetch(channel, params)
                        SyncTrigger.DISPOSE -> syncFromDispose(channel, params)
                    }
                    Logger.debug("runningMessageSync=$runningSync")

                    // Started and finished are broadcast even when runningSync is null; in that
                    // case nothing runs and exception stays null.
                    try {
                        syncLifeCycleBroadcaster.broadcast { onSyncStarted(this@MessageSyncRunner, params) }
                        runningSync?.run(listener = syncHandler)
                    } catch (e: Exception) {
                        exception = e
                        // Rethrowing stops the loop, so events still queued wait for a later run
                        // call.
                        throw e
                    } finally {
                        syncLifeCycleBroadcaster.broadcast {
                            onSyncFinished(this@MessageSyncRunner, params, exception)
                        }
                    }
                }
            }?.get()
        } catch (e: Exception) {
            // This reports a failure before onSyncStarted fires, e.g. when fetchChannel throws. A
            // failed sync run set exception and was reported by the inner finally. currentParams is
            // null only if no event was polled.
            if (exception == null) currentParams?.let {
                exception = e
                syncLifeCycleBroadcaster.broadcast {
                    onSyncFinished(this@MessageSyncRunner, it, exception)
                }
            }
            throw e
        }

        Logger.debug("MessageSyncRunner run($channelUrl) done.")
    }

    /**
     * Only a FetchLimitEvent leads to work here. With a chunk ending at ts 1000, an event at ts
     * 1500 creates a new chunk starting at 1500. An event at ts 1000 or 800 returns null, because
     * the test is strictly greater than endTs. limit goes to the previous side and count to the
     * next side, both as Success values.
     */
    fun syncFromConstructor(channel: BaseChannel, params: SyncEvent): MessageSync? {
        val messageChunk = channel.withChannelType { groupChannel -> groupChannel.messageChunk }
        Logger.debug("backSyncFromConstructor. params: $params, chunk: $messageChunk")
        return if (params is FetchLimitEvent) {
            if (messageChunk == null || params.ts > messageChunk.endTs) {
                Logger.debug("run($channelUrl) Doesn't have chunk ($messageChunk) or ${params.ts} later than ${messageChunk?.endTs}")
                CreateMessageChunkSync(
                    context = context,
                    channelManager = channelManager,
                    channel = channel,
                    startingTs = params.ts,
                    prevLoopCountOrTargetTs = Either.Success(params.limit),
                    nextLoopCountOrTargetTs = Either.Success(params.count),
                )
            } else {
                Logger.debug("run($channelUrl) unhandled. triggered from constructor. messageChunk: $messageChunk, startingTs: ${params.ts}")
                null
            }
        } else {
            null
        }
    }

    /**
     * With no chunk, a FetchLimitEvent creates one, as in syncFromConstructor. With a chunk, a
     * TsRangeEvent extends it toward fromTs and toTs, which are passed as Failure values, whereas
     * counts are passed as Success values. Every other pairing returns null.
     */
    fun syncFromDispose(channel: BaseChannel, params: SyncEvent): MessageSync? {
        val messageChunk = channel.withChannelType { groupChannel -> groupChannel.messageChunk }
        Logger.debug("backSyncFromDispose. params: $params, chunk: $messageChunk")
        return if (messageChunk == null) {
            if (params is FetchLimitEvent) {
                Logger.debug("run($channelUrl) Doesn't have chunk. create new chunk from ${params.ts}")
                CreateMessageChunkSync(
                    context = context,
                    channelManager = channelManager,
                    channel = channel,
                    startingTs = params.ts,
                    prevLoopCountOrTargetTs = Either.Success(params.limit),
                    nextLoopCountOrTargetTs = Either.Success(params.count),
                )
            } else {
                null
            }
        } else {
            if (params is TsRangeEvent) {
                Logger.debug("run($channelUrl) Extend chunk. [${params.fromTs}, ${params.toTs}]")
                ExtendMessageChunkSync(
                    context = context,
                    channelManager = channelManager,
                    channel = channel,
                    prevLoopCountOrTargetTs = Either.Failure(params.fromTs),
                    nextLoopCountOrTargetTs = Either.Failure(params.toTs),
                )
            } else {
                null
            }
        }
    }

    /**
     * This always returns null, so a FETCH event runs no MessageSync. Its only effect is caching a
     * ChunkFetchEvent's chunks and upserting the channel when cacheChunks returns true.
     */
    fun syncFromFetch(channel: BaseChannel, params: SyncEvent): MessageSync? {
        val messageChunk = channel.withChannelType { groupChannel -> groupChannel.messageChunk }
        Logger.debug("backSyncFromFetch. params: $params, chunk: $messageChunk")

        if (params is ChunkFetchEvent) {
            Logger.debug("extending chunk from fetched list. chunk: ${params.fetchedChunks}")
            channel.withChannelType { groupChannel: GroupChannel ->
                if (groupChannel.cacheChunks(params.fetchedChunks)) {
                    channelManager.upsertChannel(channel)
                }
            }
        }
        return null
    }

    /**
     * The sync runs on closeExecutor, so this call returns without waiting and never blocks the
     * write loop. It is submitted again for every CONSTRUCTOR event.
     */
    fun startChangeLogsSync() {
        Logger.debug("MessageSyncRunner:startChangeLogsSync($channelUrl)")
        closeExecutor.submitIfEnabled {
            try {
                val channel = channelManager.fetchChannel<BaseChannel>(
                    channelType = channelType,
                    isInternal = true,
                    channelUrl = channelUrl,
                    allowCache = true,
                )
                MessageChangeLogsSync(
                    context = context,
                    channelManager = channelManager,
                    channel = channel,
                    params = MessageChangeLogsParams.from(),
                    tokenDataSource = object : TokenDataSource {

                        override fun getToken(): String? {
                            return changeLogsToken.get()
                        }

                        override fun clearToken() {
                            changeLogsToken.set("")
                        }

                        override fun getDefaultTimestamp(): Long? {
                            val messageChunk = channel.withChannelType { groupChannel -> groupChannel.messageChunk }
                            Logger.log(LogCategory.MESSAGE_SYNC, "chunk: $messageChunk")
                            return if (messageChunk != null) {
                                messageChunk.startTs
                            } else {
                                Logger.log(LogCategory.MESSAGE_SYNC, "changelogBaseTs=${context.changelogBaseTs}")
                                context.changelogBaseTs
                            }
                        }
                    }
                ).run(listener = ::onChangeLogsResult)
                Logger.debug("MessageChangeLogsSync done: $channelUrl")
            } catch (e: SendbirdException) {
                Logger.debug("MessageChangeLogsSync interrupted: $channelUrl, e: $e")

                if (channelType == ChannelType.GROUP) {
                    changeLogsListener?.onError(channelUrl, e)
                }
            }
        }
    }

    /**
     * An empty result token leaves the stored token unchanged, so getToken keeps returning the
     * last non-empty one.
     */
    private fun onChangeLogsResult(changeLogsResult: MessageChangeLogsResult) {
        Logger.debug("Changelogs onNext: $channelUrl, result: $changeLogsResult")
        if (changeLogsResult.token.isNotEmpty()) {
            changeLogsToken.set(changeLogsResult.token)
        }
        if (channelType == ChannelType.GROUP) {
            changeLogsListener?.onSuccess(channelUrl, changeLogsResult)
        }
    }

    override fun toString(): String {
        return "MessageSyncRunner(channelUrl='$channelUrl', messageSyncParamsQueue=$paramsQueue, " +
            "runningMessageSync=$runningSync)"
    }
}
