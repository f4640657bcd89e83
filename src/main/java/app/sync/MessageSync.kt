/*
 * Extends a channel's cached message range by paging message lists from the server, one direction
 * at a time. runInDirection calls syncOnce repeatedly. Each call loads one page through
 * loadMessages, which retries and saves to the cache, then builds a chunk, can merge that chunk
 * into the channel's own chunk, and decides from a loop count or a target timestamp whether
 * another page is needed. Each page result goes to the listener, and the next query starts from
 * the edge of the chunk merged so far. Instances order by creation time, and equality depends on
 * the concrete class and the channel url.
 */
package app.sync

import app.api.SyncMode
import app.broadcast.ChannelManager
import app.concurrency.Either
import app.concurrency.Response
import app.concurrency.getObjectListOrDefault
import app.concurrency.HashCodes.hashAll
import app.config.MessageListParams
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.withChannelType
import app.log.LogCategory.MESSAGE_SYNC
import app.log.Logger
import app.message.BaseMessage
import app.message.MessageFactories
import app.message.request.MessageListRequest
import app.message.send.MessageChunk
import app.message.send.merge
import app.message.send.prevResultSize
import app.sdk.AppContext
import java.util.concurrent.atomic.AtomicLong

/**
 * Number of consecutive non-fatal failures after which loadMessages rethrows the error.
 */
private const val RETRY_COUNT = 3

/**
 * prevLimit and nextLimit each hold either a maximum loop count (Success) or a target timestamp to
 * reach (Failure). fetchLimit is the page size passed to MessageListParams.create.
 */
internal abstract class MessageSync(
    context: AppContext,
    channelManager: ChannelManager,
    val channel: BaseChannel,
    val startingTs: Long,
    val prevLimit: Either<Int, Long>,
    val nextLimit: Either<Int, Long>,
    val fetchLimit: Int,
) : BaseSync<MessageSyncResult>(context, channelManager),
    Comparable<MessageSync> {
    /**
     * PREV continues from the chunk's startTs toward smaller timestamps, and NEXT continues from
     * its endTs toward larger ones.
     */
    internal enum class Direction {
        PREV, NEXT
    }

    /**
     * Receives each per-page MessageSyncResult produced inside runInDirection. When null, results
     * are only returned.
     */
    private var listener: ResultListener<MessageSyncResult>? = null

    /**
     * Creation time used as the only ordering key in compareTo, so syncs created earlier sort
     * first.
     */
    private val createdAt = AtomicLong(System.currentTimeMillis())
    /**
     * Reset at the start of each loadMessages call, and counts the consecutive failures of that
     * call.
     */
    private var retryCount = 0

    private val cacheManager get() = channelManager.cacheManager

    // when set, used instead of the channel url in message list requests
    private var cursor: String? = null

    /**
     * Adds two conditions to the base check: local caching must be enabled and the channel must
     * require sync. syncOnce consults this, so a false result stops further paging.
     */
    override fun isRunningAndValid(): Boolean {
        Logger.log(MESSAGE_SYNC, "lifeCycle: ${lifeCycle}, useCache: ${context.isLocalCachingEnabled}, cacheSupported: ${channel.isSyncRequired()}")
        return super.isRunningAndValid()
            && context.isLocalCachingEnabled
            && channel.isSyncRequired()
    }

    /**
     * Orders by creation time alone, independently of equals, which compares the class and the
     * channel url.
     */
    override fun compareTo(other: MessageSync): Int {
        return createdAt.get().compareTo(other.createdAt.get())
    }

    @Throws(InterruptedException::class)
    private fun waitForRetry() {
        // Blocks the calling thread for the configured retry delay. An interrupt propagates out of
        // loadMessages as InterruptedException.
        Thread.sleep(context.syncConfig.retryDelay)
    }

    /**
     * Requests messages around ts with the given prev and next sizes and drops any JSON object the
     * factory turns into null. When the channel requires sync and the page is non-empty, the
     * messages are saved to the cache before they are returned. Fatal errors are rethrown at once,
     * and other errors are retried after a delay.
     */
    @Throws(SendbirdException::class)
    private fun loadMessages(channel: BaseChannel, ts: Long, params: MessageListParams): List<BaseMessage> {
        Logger.log(MESSAGE_SYNC, "loadMessages from ${ts}, limit=(${params.prevResultSize},${params.nextResultSize})")
        retryCount = 0
        var messages = listOf<BaseMessage>()
        do {
            try {
                // A set cursor replaces the url only in the request. The messages built from the
                // response still use channel.url.
                val url = cursor ?: channel.url
                val messageListRequest = MessageListRequest(channel.isOpenChannel(), url, 0, Either.Failure(ts), params, false, false, false, SyncMode.BACK_SYNC)
                val messageListResponse = requestOrThrow(messageListRequest)
                messages = when (messageListResponse) {
                    is Response.Success -> {
                        val objs = messageListResponse.value.getObjectListOrDefault("messages", listOf())
                        objs.mapNotNull { obj ->
                            MessageFactories.createFromJson(context, channelManager, obj, channel.url, channel.channelType)
                        }
                    }
                    is Response.Failure -> throw messageListResponse.error
                }
                if (channel.isSyncRequired() && messages.isNotEmpty()) {
                    val hasCacheSaved = cacheManager.saveMessages(channel, messages)
                    if (!hasCacheSaved) {
                        Logger.log(MESSAGE_SYNC, "failed to save messages (${messages.size}).")
                        // A failed cache save discards the loaded messages rather than returning
                        // them uncached.
                        return emptyList()
                    }
                }
                return messages
            } catch (e: SendbirdException) {
                Logger.logError(e)
                // Fatal codes bypass the retry loop entirely.
                if (SendbirdException.isFatal(e.code)) {
                    throw e
                }
                // Pre-increment: with RETRY_COUNT 3, the first two failures wait and retry, and
                // the third is rethrown, so at most three requests are made.
                if (++retryCount >= RETRY_COUNT) {
                    Logger.log(MESSAGE_SYNC, "exceeded max retry count when loading ts=${ts}, limit=(${params.prevResultSize},${params.nextResultSize}).")
                    throw e
                }
                waitForRetry()
            }
        } while (retryCount < RETRY_COUNT)
        return messages
    }

    /**
     * Returns the chunk accumulated through merge over all pages, or null when the target check
     * returns early.
     */
    protected open fun runInDirection(direction: Direction, from: Long, isInclusive: Boolean = true): MessageChunk? {
        // from is where this run starts; with isInclusive each page is merged into the channel's chunk.
        val startingTs = from
        val updateChannelChunk = isInclusive
        val loopCountOrTargetTs = when (direction) {
            Direction.PREV -> prevLimit
            Direction.NEXT -> nextLimit
        }
        Logger.log(MESSAGE_SYNC, "runInDirection: $direction. startingTs: $startingTs, loopCountOrTs: $loopCountOrTargetTs, updateChunk: $updateChannelChunk")
        if (loopCountOrTargetTs is Either.Failure) {
            val targetTs = loopCountOrTargetTs.value
            when (direction) {
                // A target of -1, or one that is not on the requested side of the start, means
                // nothing to fetch. For example, PREV from 1000 with target 1200 returns null at
                // once.
                Direction.PREV -> if (targetTs == -1L || targetTs >= startingTs) return null
                Direction.NEXT -> if (targetTs == -1L || targetTs <= startingTs) return null
            }
            Logger.log(MESSAGE_SYNC, "direction: $direction, startingTs: $startingTs, targetTs: $targetTs")
        }

        var chunk: MessageChunk? = null
        // syncOnce increments loopCount in place on this object.
        var syncData = MessageSyncData(startingTs, direction, loopCountOrTargetTs)
        var runAgain: Boolean
        do {
            Logger.log(MESSAGE_SYNC, "syncData: ${syncData}")
            val result = syncOnce(syncData, updateChannelChunk)
            Logger.log(MESSAGE_SYNC, "syncResult: ${result}")
            listener?.onResult(result)

            // the next query continues from the merged chunk's edge:
            // its startTs for PREV, its endTs for NEXT
            val newChunk = result.chunk
            Logger.log(MESSAGE_SYNC, "newChunk: $newChunk")
            // When merge yields null, the loop stops and chunk keeps its previous value.
            val resultChunk = merge(chunk, newChunk) ?: break
            Logger.log(MESSAGE_SYNC, "resultChunk: $resultChunk")
            val shiftedTs = when (direction) {
                Direction.PREV -> resultChunk.startTs
                Direction.NEXT -> resultChunk.endTs
            }
            // copy carries over the current loopCount, so a maximum loop count applies to the
            // whole run rather than to each page.
            syncData = syncData.copy(ts = shiftedTs)
            // runLoopAgain already includes the loop-count, target and validity checks made in
            // syncOnce.
            runAgain = result.runLoopAgain
            chunk = resultChunk
        } while (runAgain)
        return chunk
    }

    fun setListener(listener: ResultListener<MessageSyncResult>?) {
        this.listener = listener
    }

    /**
     * Fetches one page of fetchLimit messages from syncData.ts, builds a chunk from it and reports
     * whether another page should follow.
     */
    @Throws(SendbirdException::class)
    protected open fun syncOnce(syncData: MessageSyncData, updateChannelChunk: Boolean): MessageSyncResult {
        Logger.log(MESSAGE_SYNC, "syncOnce: $syncData, updateChannelChunk: $updateChannelChunk")
        val listParams = MessageListParams.create(syncData.direction, fetchLimit)
        val messages = loadMessages(channel, syncData.ts, listParams)
        Logger.log(MESSAGE_SYNC, "limit: [${listParams.prevResultSize}, ${listParams.nextResultSize}], messages : ${messages.size}. [${messages.firstOrNull()?.toSummaryString()} - ${messages.lastOrNull()?.toSummaryString()}")

        // A side has more when the page returned at least as many messages on that side of ts as
        // were requested. For example, prevResultSize 30 with 30 counted gives hasPrev true, and
        // with 12 counted gives false.
        val hasPrev = listParams.countLessThan(messages, syncData.ts) >= listParams.prevResultSize
        val hasNext = listParams.countGreaterThan(messages, syncData.ts) >= listParams.nextResultSize

        // The flag is true only for a PREV page that returned fewer older messages than requested.
        val newMessageChunk: MessageChunk? = MessageChunk.fromMessages(messages, syncData.direction == Direction.PREV && !hasPrev)
        // With updateChannelChunk the result is the channel's whole chunk read back after the
        // merge, not just this page. The merge outcome is ignored, and the channel chunk is read
        // even when the page built no chunk.
        val updatedMessageChunk = if (updateChannelChunk) {
            newMessageChunk?.let {
                mergeChunk(it)
            }
            withChannelType(channel) { it.messageChunk }
        } else {
            newMessageChunk
        }
        Logger.log(MESSAGE_SYNC, "newChunk: $newMessageChunk, updatedChunk: $updatedMessageChunk, updateChannelChunk: $updateChannelChunk")
        val hasMoreMessages = when (syncData.direction) {
            Direction.PREV -> hasPrev
            Direction.NEXT -> hasNext
        }
        // A null chunk stops the loop even when more messages are indicated.
        var runLoopAgain = hasMoreMessages && updatedMessageChunk != null
        Logger.log(MESSAGE_SYNC, "hasPrev: $hasPrev, hasNext: $hasNext, runAgain: $runLoopAgain")

        val loopCountOrTargetTs = syncData.maxLoopCountOrTargetTs
        when (loopCountOrTargetTs) {
            is Either.Success -> {
                val maxLoopCount = loopCountOrTargetTs.value
                // With a maximum of 2, the first page makes loopCount 1 and continues, and the
                // second makes it 2 and stops. A maximum of -1 never stops the loop here.
                ++syncData.loopCount
                if (syncData.loopCount >= maxLoopCount && maxLoopCount != -1) runLoopAgain = false
            }
            is Either.Failure -> {
                val targetTs = loopCountOrTargetTs.value
                // Target mode stops once the channel's chunk contains targetTs, which checks the
                // channel's chunk rather than this page's chunk.
                withChannelType(channel) { groupChannel ->
                    val currentChunk = groupChannel.messageChunk
                    if (currentChunk != null && currentChunk.contains(targetTs)) {
                        runLoopAgain = false
                    }
                }
            }
        }

        // isRunningAndValid is checked last, so a sync that stops running or loses caching mid-run
        // requests no further page.
        val result = MessageSyncResult(syncData.direction, updatedMessageChunk, runLoopAgain && isRunningAndValid())
        Logger.log(MESSAGE_SYNC, "run result : $result")
        return result
    }

    /**
     * Asks the channel to cache the chunk, and upserts the channel only when cacheChunk reports
     * true. Returns whether that happened.
     */
    private fun mergeChunk(chunk: MessageChunk): Boolean {
        var hasCacheApplied = false
        withChannelType(channel) { groupChannel ->
            Logger.log(MESSAGE_SYNC, "currentChunk: ${groupChannel.messageChunk}, newMessageChunk: $chunk")
            if (groupChannel.cacheChunk(chunk)) {
                hasCacheApplied = true
                Logger.log(MESSAGE_SYNC, "mergedChunk: ${groupChannel.messageChunk}")
                channelManager.upsertChannel(channel)
            }
        }
        return hasCacheApplied
    }

    override val syncName: String get() {
        // Uses the concrete subclass's simple name, which is empty for anonymous classes.
        return this::class.simpleName.orEmpty()
    }

    /**
     * Two syncs of the same concrete class on one channel are equal regardless of timestamps and
     * limits. hashCode agrees because it hashes the url alone.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageSync
        if (channel.url != other.channel.url) return false
        return true
    }

    override fun hashCode(): Int {
        return hashAll(channel.url)
    }

    override fun toString(): String {
        return "MessageSync(channel=${channel.url}, startingTs=$startingTs, loopCountOrTargetTs=[$prevLimit, $nextLimit], fetchLimit=$fetchLimit) ${super.toString()}"
    }

    /**
     * loopCount is a var so that syncOnce can advance it on the instance it receives.
     */
    internal data class MessageSyncData(
        // timestamp to query from
        val ts: Long,

        // extension direction: prev or next
        val direction: Direction,

        // extension
        // Left: max # of loops will be iterated on chunk extension / handling
        // Right: target ts to search for
        val maxLoopCountOrTargetTs: Either<Int, Long>,

        // current loop count
        var loopCount: Int = 0,
    )
}
