/*
 * Tells how a set of loaded messages was served; isCacheHit is true for CacheAvailable, and for
 * Cache only when fromChunk is set.
 */
package app.message.send

import app.broadcast.ChannelManager
import app.concurrency.Either
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.concurrency.Response
import app.concurrency.getBooleanOrDefault
import app.concurrency.getObjectListOrDefault
import app.config.HugeGapParams
import app.config.MessageChangeLogsParams
import app.config.MessageListParams
import app.config.copyWithDefaultPayloadFilter
import app.config.toRangeString
import app.datasource.GapCheckResult
import app.datasource.UpsertResult
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.withChannelType
import app.log.Logger
import app.message.BaseMessage
import app.message.MessageFactories
import app.message.request.HugeGapRequest
import app.sdk.AppContext
import app.sync.ChunkFetchEvent
import app.sync.MessageChangeLogsResult
import app.sync.MessageChangeLogsSync
import app.sync.PollChangeLogsResult
import app.sync.PollChangeLogsSync
import app.sync.SyncTrigger
import app.sync.TokenDataSource

/**
 * Bound to one channel and one set of list params; methods that take their own channel or params
 * use those for the query, but still filter payloads with the passed params.
 */
internal class MessageRepository(
        private val context: AppContext,
        private val channel: BaseChannel,
        private val params: MessageListParams,
        private val channelManager: ChannelManager,
        private val messageManager: MessageCommands
) {

    /**
     * Receives a changelog result on the Success side or the thrown exception on the Failure side,
     * called from the message changelog executor.
     */
    interface MessageChangeLogCallback {
        fun onResult(result: Either<MessageChangeLogsResult, SendbirdException>)
    }

    /**
     * Same contract as MessageChangeLogCallback, for poll changelogs.
     */
    interface PollChangeLogCallback {
        fun onResult(result: Either<PollChangeLogsResult, SendbirdException>)
    }

    /**
     * Current changelog tasks, read when a queued job runs, not when it was queued; replaced only
     * through the setters so the old task is disposed first.
     */
    private var changeLogTask: MessageChangeLogsSync? = null
    private var pollChangeLogTask: PollChangeLogsSync? = null

    /**
     * One executor for each kind of changelog, so message and poll syncs never queue behind each
     * other; both are shut down in dispose.
     */
    private val messageSyncExecutor = ExecutorFactory.newSingleExecutor("mr-mcle")
    private val pollSyncExecutor = ExecutorFactory.newSingleExecutor("mr-pcle")


    /**
     * Hands the current task a handler for its result; if no task is set, nothing runs and the
     * callback is never invoked. Only the exception type caught here reaches the callback as
     * Failure; any other exception leaves this method.
     */
    private fun runMessageChangeLogs(callback: MessageChangeLogCallback?) {
        try {
            changeLogTask?.run {
                handleMessageChangeLogs(callback, it)
            }
        } catch (e: SendbirdException) {
            Logger.error(e)
            callback?.onResult(Either.Failure(e))
        }
    }

    private fun handleMessageChangeLogs(callback: MessageChangeLogCallback?, result: MessageChangeLogsResult) {
        Logger.debug("++ updatedMessages size=${result.updatedMessages.size}, deletedMessageIds size=${result.deletedMessageIds.size}, token=${result.token}")

        // Only messages the list params accept are state-filtered and returned; rejected ones
        // are reported as deleted, so a caller drops its copy that no longer matches.
        val (acceptedMessages, unAcceptedMessages) = result.updatedMessages.partition { params.accepts(it) }

        // For example, server-deleted ids [1, 2] plus an updated message 7 that the params reject
        // give [1, 2, 7].
        val deletedMessageIds = result.deletedMessageIds + unAcceptedMessages.map { it.messageId }

        // Filters payloads in place before the caller sees them; rejected messages are not
        // filtered since only their ids go out.
        applyMessageStates(params, acceptedMessages)

        // The copy keeps the token and any other fields of the sync result, replacing only the two
        // lists.
        callback?.onResult(
                Either.Success(result.copy(
                        updatedMessages = acceptedMessages,
                        deletedMessageIds = deletedMessageIds)))
    }

    private fun runPollChangeLogs(callback: PollChangeLogCallback?) {
        try {
            pollChangeLogTask?.run {
                handlePollChangeLogs(callback, it)
            }
        } catch (e: SendbirdException) {
            Logger.error(e)
            callback?.onResult(Either.Failure(e))
        }
    }

    /**
     * Poll results pass through unchanged; no params filter applies to polls.
     */
    private fun handlePollChangeLogs(callback: PollChangeLogCallback?, result: PollChangeLogsResult) {
        Logger.debug("++ updatedPolls size=${result.updatedPolls.size}, deletedPollIds size=${result.deletedPollIds.size}, token=${result.token}")
        callback?.onResult(Either.Success(result))
    }

    /**
     * Blocks until the server answers. If the answer flags a huge gap, it returns (true, null)
     * without parsing any messages. Otherwise it builds both sides, caches them when the channel
     * needs sync, filters their payloads, and turns continuous sides into chunks to fetch. Then it
     * returns (false, result). A failed response rethrows its error to the caller.
     */
    fun checkHugeGap(hugeGapParams: HugeGapParams): Pair<Boolean, GapCheckResult?> {
        Logger.debug(">> MessageRepository::checkHugeGap(). params: $hugeGapParams")
        // With local caching on, the request carries the params from copyWithDefaultPayloadFilter;
        // the list's own filter is applied to the parsed messages afterwards.
        val messageListParams = if (context.isLocalCachingEnabled) params.copyWithDefaultPayloadFilter else params

        val cacheEnabled = context.isLocalCachingEnabled
        val request = HugeGapRequest(
                messageListParams,
                hugeGapParams,
                cacheEnabled,
                context.sessionKey
        )

        // get() blocks the calling thread until the queued request completes, so this must not run
        // on a thread the request queue itself needs.
        return when (val result = context.requestQueue.send(request).get()) {
            is Response.Success -> {
                val hugeGap = result.value.getBooleanOrDefault("is_huge_gap", false)

                if (hugeGap) {
                    return Pair(true, null)
                }

                // Entries the factory cannot turn into a message are dropped, so prevMessages may
                // be shorter than the server's list.
                val prevMessages = result.value.getObjectListOrDefault("prev_messages", emptyList()).mapNotNull {
                    MessageFactories.createFromJson(context, channelManager, it, channel.url, channel.channelType)
                }
                val nextMessages = result.value.getObjectListOrDefault("next_messages", emptyList()).mapNotNull {
                    MessageFactories.createFromJson(context, channelManager, it, channel.url, channel.channelType)
                }
                val prevHasMore = result.value.getBooleanOrDefault("prev_hasmore", false)
                val nextHasMore = result.value.getBooleanOrDefault("next_hasmore", false)

                val upsertResults: MutableList<UpsertResult> = mutableListOf()
                // Upserts happen only when the channel needs sync; otherwise upsertResults stays
                // empty even though messages were loaded.
                if (channel.isSyncRequired()) {
                    if (prevMessages.isNotEmpty()) {
                        upsertResults.addAll(channelManager.cacheManager.upsertMessages(channel, prevMessages).second)
                    }

                    if (nextMessages.isNotEmpty()) {
                        upsertResults.addAll(channelManager.cacheManager.upsertMessages(channel, nextMessages).second)
                    }
                }

                // Uses the repository's own params, not messageListParams, so callers get the
                // list's filter rather than the request's.
                applyMessageStates(params, prevMessages)
                applyMessageStates(params, nextMessages)

                // A side counts as continuous only when local caching is on and the server flags
                // it; with caching off both stay false and no chunk is built.
                val isPrevChunk = cacheEnabled && result.value.getBooleanOrDefault("is_continuous_prev_messages", false)
                val isNextChunk = cacheEnabled && result.value.getBooleanOrDefault("is_continuous_next_messages", false)
                Logger.info("prevContinuous: $isPrevChunk, nextContinuous: $isNextChunk")

                val list = mutableListOf<MessageChunk>()
                if (isPrevChunk) {
                    // fromMessages can return null, in which case that side adds no chunk to the
                    // list.
                    MessageChunk.fromMessages(prevMessages)?.let { list.add(it) }
                }
                if (isNextChunk) {
                    MessageChunk.fromMessages(nextMessages)?.let { list.add(it) }
                }
                // A fetch is scheduled only if at least one side produced a chunk.
                if (list.isNotEmpty()) {
                    scheduleFetch(list)
                } else {
                    ignoreGap(hugeGapParams.ts, messageListParams)
                }

                return Pair(false, GapCheckResult(prevMessages, nextMessages, prevHasMore, nextHasMore, upsertResults, isPrevChunk, isNextChunk))
            }
            is Response.Failure -> {
                throw result.error
            }
        }
    }

    /**
     * Tasks are disposed before their executors are shut down; shutdownNow also interrupts a
     * changelog run in progress.
     */
    fun dispose() {
        Logger.debug(">> MessageRepository::dispose()")

        changeLogTask?.dispose()
        setMessageChangeLogTask(null)

        messageSyncExecutor.shutdownNow()

        pollChangeLogTask?.dispose()
        setPollChangeLogTask(null)

        pollSyncExecutor.shutdownNow()
    }

    /**
     * Returns true only when local caching is on and the fetch event was handed to the local
     * source; loadMessagesWithoutCache reports this as requestFetch.
     */
    private fun scheduleFetch(list: List<MessageChunk>): Boolean {
        if (context.isLocalCachingEnabled) {
            channelManager.cacheManager.getLocalSource().run(ChunkFetchEvent(channel = channel, trigger = SyncTrigger.FETCH, fetchedChunks = list))
            return true
        }
        return false
    }

    /**
     * Serves from the cache only when caching is on, the channel has a chunk containing ts, and
     * the chunk covers every returned message. Each requested direction must also be full enough.
     * Example: nextResultSize 20 with only 15 cached messages newer than ts is a miss.
     * previousResultSize 30 with 10 older messages still hits if prevSyncDone is set, since
     * nothing older remains. Messages at exactly ts count toward neither side. Any miss goes to
     * the network.
     */
    fun loadMessages(channel: BaseChannel, ts: Long, params: MessageListParams, checkHasNext: Boolean): MessagesSyncResult {
        Logger.info(">> MessageRepository::loadMessages(), checkHasNext: $checkHasNext")
        val chunk = channel.withChannelType { it.messageChunk }
        if (context.isLocalCachingEnabled && chunk != null && chunk.contains(ts)) {
            val cachedMessagesResult = loadMessagesFromCache(ts, channel, params, checkHasNext)
            val messages = cachedMessagesResult.messages
            Logger.debug(">> MessageRepository::loadMessages(). result: $cachedMessagesResult")
            if (chunk.covers(messages)) {
                var isCacheHit = true

                // target message is in the middle of the chunk
                if (params.nextResultSize > 0) {
                    val next = messages.count { it.createdAt > ts }
                    if (next < params.nextResultSize) {
                        Logger.debug(">> MessageRepository::loadMessages(). message in chunk less than limit.")
                        isCacheHit = false
                    }
                }

                if (params.previousResultSize > 0) {
                    val prev = messages.count { it.createdAt < ts }
                    if (prev < params.previousResultSize && !chunk.prevSyncDone) {
                        Logger.info(">> MessageRepository::loadMessages(). prev message in chunk less than limit && prevsync is not finished.")
                        isCacheHit = false
                    }
                }

                if (isCacheHit) {
                    Logger.debug(">> MessageRepository::loadMessages() cache hit!")
                    // Reports Cache(true), so CacheStatus.isCacheHit is true, and no fetch is
                    // requested.
                    return MessagesSyncResult(CacheStatus.Cache(true), cachedMessagesResult, isCacheHit = true, requestFetch = false)
                }
            }
        }

        // On any network exception with caching on, whatever the cache holds is returned as
        // Cache(false), even if the chunk check above failed. With caching off the exception
        // propagates.
        return try {
            val messagesSyncResult = loadMessagesWithoutCache(channel, ts, params, checkHasNext)
            Logger.debug("++ loadMessagesWithoutCache result size : ${messagesSyncResult.messagesResult}")
            messagesSyncResult
        } catch (e: Exception) {
            if (context.isLocalCachingEnabled) {
                MessagesSyncResult(CacheStatus.Cache(false), loadMessagesFromCache(ts, channel, params, checkHasNext), isCacheHit = false, requestFetch = false).let {
                    Logger.debug("++ loadMessagesFromCache result: ${it.messagesResult}")
                    it
                }
            } else {
                throw e
            }
        }
    }

    /**
     * With caching off, returns an empty list with hasNext and isContinuous left null. hasNext is
     * set only when next messages are requested and checkHasNext is true. In every other case it
     * is null.
     */
    fun loadMessagesFromCache(ts: Long, channel: BaseChannel, params: MessageListParams, checkHasNext: Boolean): MessageListResult {
        Logger.debug(">> MessageRepository::loadMessagesFromCache(). checkHasNext; $checkHasNext")
        val loadSize = params.nextResultSize
        val isNext = loadSize > 0
        // Internal variable to check hasNext, try to load oneMore than requested. and check if response is not same as requested size.
        // If the one-more query returns a different count, hasNext is true.
        val oneMoreParams = if (isNext && checkHasNext) params.copy(nextResultSize = loadSize + 1) else params
        // Example: nextResultSize 20 queries again with 21; 20 versus 21 rows gives hasNext true,
        // while 12 versus 12 gives false.
        Logger.debug(">> MessageRepository::loadMessagesFromCache(). " +
                "requestSize: [${params.previousResultSize}, ${params.nextResultSize}], " +
                "oneMoreParamsSize: [${oneMoreParams.previousResultSize}, ${oneMoreParams.nextResultSize}]")
        if (!context.isLocalCachingEnabled) {
            return MessageListResult(emptyList())
        }
        val messages = channelManager.cacheManager.queryMessages(ts, channel, params)
        Logger.debug(">> MessageRepository::loadMessagesFromCache(). list: ${messages.size}")

        applyMessageStates(params, messages)
        if (isNext && checkHasNext) {
            // The extra query is only counted, never filtered or returned.
            val oneMoreMessages = channelManager.cacheManager.queryMessages(ts, channel, oneMoreParams)
            Logger.debug("messages count: ${messages.size}, oneMore messages count: ${oneMoreMessages.size}")
            return MessageListResult(messages, messages.size != oneMoreMessages.size)
        }

        return MessageListResult(messages)
    }

    // Loads messages through the message manager, schedules a chunk fetch for continuous results
    // and upserts the loaded messages into the cache.
    fun loadMessagesWithoutCache(channel: BaseChannel, ts: Long, params: MessageListParams, checkHasNext: Boolean): MessagesSyncResult {
        Logger.debug(">> MessageRepository::loadMessagesWithoutCache(). ts: $ts, checkHasNext: $checkHasNext")
        val messageListParams = if (context.isLocalCachingEnabled) params.copyWithDefaultPayloadFilter else params
        val chunk = channel.withChannelType { groupChannel -> groupChannel.messageChunk }
        val next = messageListParams.nextResultSize
        var requestFetch = false
        val isLongRange = (next > 0 && messageListParams.previousResultSize > 0)

        val useCache = (chunk == null) || (chunk.contains(ts)) || isLongRange

        val messagesResult = messageManager.getMessagesBlocking(channel, Either.Failure(ts), messageListParams, useCache, checkHasNext)
        Logger.info("loadParam: ${messageListParams.toRangeString()}. result: $messagesResult")
        val messages = messagesResult.messages

        if (messagesResult.isContinuous == true) {
            // Is continuous
            val isPrevSyncDone = (messageListParams.previousResultSize > 0) && (messages.size < messageListParams.previousResultSize)
            val messageListResult = MessageChunk.fromMessages(messages, isPrevSyncDone)
            if (messageListResult != null) {
                // requestFetch stays false when no chunk could be built or caching is off.
                requestFetch = scheduleFetch(listOf(messageListResult))
            }
        } else {
            // Not continuous
            ignoreGap(ts, messageListParams)
        }

        Logger.debug(">> MessageRepository::loadMessagesWithoutCache. messages: ${messages.size}")
        // Every loaded message is upserted, whether or not the result was continuous.
        val upsertResults = if (messages.isNotEmpty()) {
            channelManager.cacheManager.upsertMessages(channel, messages).second
        } else {
            emptyList()
        }

        Logger.debug(">> MessageRepository::loadMessagesWithoutCache. upsertResults: ${upsertResults.size}")

        // Runs after the upsert call, on the same message objects, with the caller's params rather
        // than the request params.
        applyMessageStates(params, messages)
        // CacheAvailable marks a server result; isCacheHit is false here, though
        // CacheStatus.isCacheHit is true for this value.
        return MessagesSyncResult(CacheStatus.CacheAvailable, messagesResult, upsertResults, false, requestFetch)
    }

    // Loads the next messages with `inclusive` set to true.
    fun loadNext(ts: Long, limit: Int, checkHasNext: Boolean): MessagesSyncResult {
        Logger.debug(">> MessageRepository::loadNext()")
        return loadNextWithOptions(ts, false, limit, checkHasNext)
    }

    /**
     * Copies the list params with no previous messages, inclusive set and limit next messages.
     * With caching on and forceNetwork false it tries the cache first; otherwise it goes straight
     * to the server.
     */
    fun loadNextWithOptions(ts: Long, forceNetwork: Boolean, limit: Int, checkHasNext: Boolean): MessagesSyncResult {
        Logger.debug(">> MessageRepository::loadNext()")
        val loadParam = params.copy().apply {
            previousResultSize = 0
            inclusive = true
            nextResultSize = limit
        }

        return if (context.isLocalCachingEnabled && !forceNetwork) {
            loadMessages(channel, ts, loadParam, checkHasNext)
        } else {
            loadMessagesWithoutCache(channel, ts, loadParam, checkHasNext)
        }
    }

    /**
     * Reads the cache in pages of 200 next messages, inclusive, starting each page at the
     * createdAt of the previous page's last message. The loop ends once countNotEqual for a page,
     * measured against that page's start ts, falls below 200.
     */
    private fun loadNextFromCacheByEnd(ts: Long): List<BaseMessage> {
        Logger.debug(">> MessageRepository::loadNextFromCacheByEnd() ts=$ts")
        val result = mutableListOf<BaseMessage>()

        var baseTs = ts
        var hasNext: Boolean
        do {
            val targetParams = params.copy().apply {
                nextResultSize = 200
                previousResultSize = 0
                inclusive = true
            }
            val sublist = loadMessagesFromCache(baseTs, channel, targetParams, false).messages.also { result.addAll(it) }
            hasNext = targetParams.countNotEqual(sublist, baseTs) >= targetParams.nextResultSize
            if (sublist.isNotEmpty()) {
                // An empty page leaves baseTs unchanged.
                baseTs = sublist.last().createdAt
            }
        } while (hasNext)

        return result
    }

    /**
     * Defaults to the list's previousResultSize when no limit is given.
     */
    fun loadPrevious(ts: Long, limit: Int = params.previousResultSize): MessagesSyncResult {
        Logger.debug(">> MessageRepository::loadPrevious()")
        return loadPreviousWithOptions(ts, false, limit)
    }

    /**
     * Mirrors loadNextWithOptions for older messages; checkHasNext is always false because
     * nextResultSize is 0.
     */
    fun loadPreviousWithOptions(ts: Long, forceNetwork: Boolean, limit: Int): MessagesSyncResult {
        Logger.debug(">> MessageRepository::loadPrevious()")
        val loadParam = params.copy().apply {
            nextResultSize = 0
            inclusive = true
            previousResultSize = limit
        }
        return if (context.isLocalCachingEnabled && !forceNetwork) {
            loadMessages(channel, ts, loadParam, false)
        } else {
            loadMessagesWithoutCache(channel, ts, loadParam, false)
        }
    }

    /**
     * Uses the list params unchanged, so both directions come back in one load, served from the
     * cache only on a hit.
     */
    fun loadPreviousAndNextFromCache(ts: Long, checkHasNext: Boolean): MessagesSyncResult {
        Logger.debug(">> MessageRepository::loadPreviousAndNextFromCache(). checkHasNext: $checkHasNext")
        return loadMessages(channel, ts, params, checkHasNext)
    }

    /** Both directions around ts, from the cache only. */
    fun loadPendingMessages(ts: Long, checkHasNext: Boolean): MessageListResult {
        return loadMessagesFromCache(ts, channel, params, checkHasNext)
    }

    /**
     * Thin wrappers: fetchPrevFromCache and loadNextFromCache go through loadPrevious and
     * loadNext, so a cache miss still goes to the server.
     */
    fun loadPreviousMessagesBlocking(ts: Long): MessagesSyncResult = loadPrevious(ts)

    fun fetchPrevFromCache(ts: Long, limit: Int): MessagesSyncResult = loadPrevious(ts, limit)

    fun loadNextFromCache(ts: Long, limit: Int, checkHasNext: Boolean): MessagesSyncResult = loadNext(ts, limit, checkHasNext)

    /** Every cached message from ts on, page by page. */
    fun loadNextCachedMessages(ts: Long): List<BaseMessage> = loadNextFromCacheByEnd(ts)

    /**
     * Same call as checkHugeGap, which already blocks.
     */
    fun checkHugeGapBlocking(hugeGapParams: HugeGapParams): Pair<Boolean, GapCheckResult?> = checkHugeGap(hugeGapParams)

    /**
     * Adapts a lambda to MessageChangeLogCallback; starting a new request disposes any running
     * message changelog task.
     */
    fun requestChangeLogs(tokenDataSource: TokenDataSource, callback: (Either<MessageChangeLogsResult, SendbirdException>) -> Unit) {
        requestMessageChangeLogs(tokenDataSource, object : MessageChangeLogCallback {
            override fun onResult(result: Either<MessageChangeLogsResult, SendbirdException>) = callback(result)
        })
    }

    /** Starts the poll changelogs of the channel, read from the given token source. */
    fun setTokenSource(tokenDataSource: TokenDataSource, callback: (Either<PollChangeLogsResult, SendbirdException>) -> Unit) {
        requestPollChangeLogs(tokenDataSource, object : PollChangeLogCallback {
            override fun onResult(result: Either<PollChangeLogsResult, SendbirdException>) = callback(result)
        })
    }

    /**
     * Bypasses the cache check with the list's full params; the result is still upserted into the
     * cache.
     */
    fun loadPreviousAndNextWithoutCache(ts: Long, checkHasNext: Boolean): MessagesSyncResult {
        Logger.debug(">> MessageRepository::loadPreviousAndNextWithoutCache()")
        return loadMessagesWithoutCache(channel, ts, params, checkHasNext)
    }

    fun ignoreGap(ts: Long, params: MessageListParams) {
        // Intentionally empty.
    }

    /**
     * Replaces the task before queuing the run. If another request replaces it again before the
     * queued job starts, that job runs the newer task.
     */
    fun requestMessageChangeLogs(tokenDataSource: TokenDataSource, callback: MessageChangeLogCallback?) {
        Logger.debug(">> MessageRepository::requestMessageChangeLogs()")
        setMessageChangeLogTask(MessageChangeLogsSync(context, channelManager, channel, MessageChangeLogsParams.from(params), tokenDataSource))
        ExecutorUtils.execute(messageSyncExecutor) {
            runMessageChangeLogs(callback)
        }
    }

    /**
     * Same order as requestMessageChangeLogs, on the poll executor.
     */
    fun requestPollChangeLogs(tokenDataSource: TokenDataSource, callback: PollChangeLogCallback?) {
        Logger.debug(">> MessageRepository::requestPollChangeLogs()")
        setPollChangeLogTask(PollChangeLogsSync(context, channelManager, channel, tokenDataSource))
        ExecutorUtils.execute(pollSyncExecutor) {
            runPollChangeLogs(callback)
        }
    }

    /**
     * Disposes the previous task even when the new one is null, so passing null just stops the
     * current sync.
     */
    private fun setMessageChangeLogTask(task: MessageChangeLogsSync?) {
        changeLogTask?.dispose()
        changeLogTask = task
    }

    private fun setPollChangeLogTask(task: PollChangeLogsSync?) {
        pollChangeLogTask?.dispose()
        pollChangeLogTask = task
    }

    companion object {
        // Mutates messages
        private fun applyMessageStates(params: MessageListParams, messages: List<BaseMessage>) {
            // Applied to every message list this class hands back: changelogs, gap checks, cache
            // loads and server loads.
            messages.forEach { it.applyPayloadFilter(params.messagePayloadFilter) }
        }
    }

}
