/*
 * Keeps an ordered in-memory list of one channel's succeeded messages for a single view, fills it
 * from the local cache and the server, and reports additions, updates, deletions and channel
 * changes to a registered handler. initialize must run first: on the write executor it loads the
 * cached chunk, decides between a cache hit and a server load, marks the collection INITIALIZED,
 * then requests changelogs and refreshes the channel. The pair oldestSyncedTs/latestSyncedTs,
 * together with hasPrevious and hasNext, records how far the list is known to be continuous.
 * loadPrevious, the gap fills and the huge-gap check move these values while they merge pages into
 * cachedMessages. Live events and local sends are classified against the params and the loaded
 * range before they change the list and are dispatched on the callback thread. dispose shuts down
 * every executor and may queue a back sync that stretches the stored chunk to the newest message
 * seen.
 */
package app.messagecollection

import app.messagecollection.CollectionEventDetail as CollectionEvent
import android.util.Log
import app.broadcast.ChannelManager
import app.broadcast.ForwardingChannelHandler
import app.callbacks.GenericChannelHandler
import app.callbacks.MessageListResultCallback
import app.callbacks.MessageListsCallback
import app.callbacks.StringListCallback
import app.sync.TokenDataSource
import app.event.EventDispatcher
import app.concurrency.Either
import app.concurrency.MonotonicLong
import app.concurrency.TaskExecutor
import app.concurrency.TimeoutScheduler
import app.concurrency.filterSucceeded
import app.concurrency.runOnCallbackThread
import app.concurrency.submitIfEnabled
import app.concurrency.submitSafely
import app.config.HugeGapParams
import app.config.MessageListParams
import app.datasource.UpsertResult
import app.datasource.UpsertResult.UpsertType
import app.error.RetryableErrorCodes
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import app.groupchannel.withChannelType
import app.lifecycle.CollectionLifecycle
import app.log.Logger
import app.message.BaseMessage
import app.message.ReactionEvent
import app.message.ThreadInfoUpdateEvent
import app.message.ReplyType
import app.message.send.CacheStatus as LoadSource
import app.message.send.MessageChunk
import app.message.send.MessageCommands
import app.message.send.MessageListResult
import app.message.send.MessageQueue
import app.message.send.MessageRepository
import app.message.send.MessagesSyncResult as UpsertResultAndMessages
import app.sdk.AppContext
import groupchannel.SortOrder
import stats.CacheLookup
import stats.LoadType
import stats.StatsManager
import app.sync.FetchLimitEvent as CreateChunkSyncEvent
import app.sync.TsRangeEvent as ExtendChunkSyncEvent
import app.sync.SyncEvent
import app.sync.SyncTrigger
import app.user.MemberState
import app.user.MutedState
import app.user.RestrictionInfo
import stats.LocalCacheEventStat
import stats.LocalCacheStat
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

/**
 * startingPoint anchors the list. Long.MAX_VALUE means the list starts at the newest message, so
 * hasNext begins false. 0 leaves oldestSyncedTs at Long.MAX_VALUE. prefetchOnReconnect chooses
 * between forcing hasNext to true after reauthentication and prefetching one page forward during
 * gap fills. Subclasses supply refreshChannelByApiBlocking for their channel type.
 */
@Suppress("TooManyFunctions")
internal abstract class BaseMessageCollection<T : BaseChannel>(
    context: AppContext,
    channelManager: ChannelManager,
    statsManager: StatsManager,
    private val dataSource: MessageCommands,
    commandHandlerRegistrar: ((EventDispatcher) -> Unit) -> Unit,
    instanceId: String,
    channel: T,
    protected val params: MessageListParams,
    private val startingPoint: Long,
    private val prefetchOnReconnect: Boolean
) : BaseCollection(context, channelManager, statsManager, commandHandlerRegistrar, instanceId) {

    /**
     * Replaced by refreshChannel and by checkCacheHit's forced refresh. Each notifier reads it
     * once into currentChannel, so a single dispatch always carries one consistent channel object.
     */
    var channel: T = channel
        private set

    val baseChannel: T
        get() = channel

    /**
     * Starts as a random UUID and can be overwritten through setCollectionId. It tags every
     * LocalCacheEventStat so stats from one collection can be grouped.
     */
    private var collectionId = UUID.randomUUID().toString()

    fun setCollectionId(id: String) {
        collectionId = id
    }

    /**
     * Lazy so the subclass's simple name is looked up once. It only prefixes log lines.
     */
    private val className: String by lazy { javaClass.simpleName }

    /**
     * Receives the channel as it is at construction and performs every blocking page load,
     * changelog request and huge-gap check used below.
     */
    val loader = MessageRepository(context, this.channel, params, channelManager, dataSource)
    /**
     * The sort order follows params.isReverse. Everywhere in this class peekFirst is read as the
     * oldest bound of the list and peekLast as the latest bound.
     */
    val cachedMessages = MessageQueue(if (params.isReverse) SortOrder.DESC else SortOrder.ASC)
    val messageCache: MessageQueue
        get() = cachedMessages

    /**
     * Each executor runs one task at a time. The write executor handles initialization,
     * loadPrevious, channel checks and parent lookups. The read executor handles next-gap fills,
     * the prev executor handles previous-gap fills and the gap executor runs the huge-gap check.
     * Tasks on different executors can run at the same time and all touch cachedMessages and the
     * flags below.
     */
    val writeExecutor = TaskExecutor.newSingleThreadScheduler("mc-w")
    private val readExecutor = TaskExecutor.newSingleThreadScheduler("mc-ngap")
    private val prevExecutor = TaskExecutor.newSingleThreadScheduler("mc-pgap")
    private val gapExecutor = TaskExecutor.newSingleThreadScheduler("mc-hgap")

    /**
     * False only when the list starts at the newest message. For example, startingPoint = 5000
     * gives true, because messages after 5000 may exist.
     */
    @Volatile
    private var hasNext = startingPoint != Long.MAX_VALUE

    /**
     * Starts true and is recomputed from page sizes after each load or fill. unsafe marks the
     * cases where a false value still needs confirming.
     */
    @Volatile
    private var hasPrevious = true

    // syncedTs
    private val oldestSyncedTs = MonotonicLong(Long.MAX_VALUE).apply {
        // startingPoint 0 keeps Long.MAX_VALUE, meaning no lower bound is known yet. Any other
        // value starts the range at the anchor. For example, startingPoint 5000 gives oldest =
        // latest = 5000. Long.MAX_VALUE gives oldest = Long.MAX_VALUE and latest = 0.
        value = if (startingPoint == 0L) Long.MAX_VALUE else startingPoint
    }
    private val latestSyncedTs = MonotonicLong(0L).apply {
        // Pairs with oldestSyncedTs. These bounds act as fallbacks in shouldAddMessageToView while
        // the list is empty, and they decide whether checkHugeGapAndFillGap needs a server gap
        // check.
        value = if (startingPoint != Long.MAX_VALUE) startingPoint else 0L
    }

    /**
     * Applies reaction and thread-info events to the matching cached message in place. Events are
     * ignored before initialization and for other channels. A changed message goes through
     * onMessageUpdated, so it is reclassified and dispatched like any other update.
     */
    val threadEventHandler: ForwardingChannelHandler = object : ForwardingChannelHandler(null) {
        override fun onReactionUpdated(channel: BaseChannel, reactionEvent: ReactionEvent) {
            if (!isInitialized) return
            if (!belongsToCurrentChannel(channel.url)) return
            val existingMessage = cachedMessages.findById(reactionEvent.messageId)
            // The change is reported only when applyReaction returns true. A message that is not
            // in the list is left alone, because only loaded messages can be patched.
            if (existingMessage != null && existingMessage.applyReaction(reactionEvent)) {
                this@BaseMessageCollection.onMessageUpdated(
                    CollectionEventSource.EVENT_REACTION_UPDATED,
                    channel,
                    listOf(existingMessage)
                )
            }
        }

        override fun onThreadInfoUpdated(channel: BaseChannel, threadInfoUpdateEvent: ThreadInfoUpdateEvent) {
            if (!isInitialized) return
            if (!belongsToCurrentChannel(channel.url)) return
            val existingMessage = cachedMessages.findById(threadInfoUpdateEvent.messageId)
            if (existingMessage != null && existingMessage.applyThreadInfo(threadInfoUpdateEvent)) {
                this@BaseMessageCollection.onMessageUpdated(
                    CollectionEventSource.EVENT_THREAD_INFO_UPDATED,
                    channel,
                    listOf(existingMessage)
                )
            }
        }

        override fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {
        }
    }

    /**
     * Set when hasPrevious turns false after a load that did not hit the cache, or after an
     * initial API failure left the range unproven. confirmHasPrevious settles it with a
     * one-message query and clears it. While it is set, loadPrevious still runs even though
     * hasPrevious is false.
     */
    private var unsafe = false

    /**
     * Recorded by initialize. It goes into each cache-event stat and picks how applyApiResult
     * merges the first server page.
     */
    @Volatile
    private var initPolicy: UpsertPolicy? = null

    /**
     * Target of every dispatch. notifyCacheUpsertResults returns early while it is null, and
     * dispose sets it to null so no event reaches the app afterwards.
     */
    var handler: GenericChannelHandler<T, *, *>? = null

    // token associated with the message changelogs used for syncing
    var syncToken: String? = null

    /**
     * At most one unmute timer is held. createTimeoutScheduler cancels the previous one before
     * storing a new one.
     */
    private var timeoutScheduler: TimeoutScheduler? = null

    /**
     * The collection is marked CREATED at once. The rest runs on the write executor, so it
     * finishes before initialize's queued task starts. With local caching on, a back sync creates
     * a chunk from startingPoint when the cached channel has no chunk or the anchor lies after the
     * chunk's end. touchChannel runs in every case.
     */
    init {
        setLifecycle(CollectionLifecycle.CREATED)
        submitIfEnabled(writeExecutor) {
            if (context.isLocalCachingEnabled) {
                val localChannel = try {
                    channelHandlerManager.getChannel(
                        channelType = this.channel.channelType,
                        fetchWhenNeeded = true,
                        channelUrl = this.channel.url,
                        useCache = true
                    )
                } catch (e: SendbirdException) {
                    Logger.i("get channel failed: $e")
                    null
                }
                val chunk = if (localChannel != null) withChannelType(localChannel, ChannelCacheFetcher()) else null
                Logger.d("startingPoint: $startingPoint, messageChunk: $chunk")
                // For example, with chunk.endTs = 1000, startingPoint = 1500 starts a sync and
                // startingPoint = 800 does not. If the channel lookup fails, chunk is null and a
                // sync always starts.
                if (chunk == null || startingPoint > chunk.endTs) {
                    runBackSync(CreateChunkSyncEvent(this.channel, SyncTrigger.CONSTRUCTOR, startingPoint))
                }
            }
            channelManager.cacheManager.touchChannel(this.channel.url)
        }
    }

    /**
     * Orders by createdAt and negates the result for reverse lists, so pending and failed messages
     * come out in the same direction as cachedMessages.
     */
    private val messageComparator = Comparator<BaseMessage> { message1, message2 ->
        val result = message1.createdAt.compareTo(message2.createdAt)
        if (params.isReverse) -result else result
    }

    /**
     * Read from the cache manager rather than from cachedMessages. It returns an empty list until
     * initialize has started, and it keeps only the messages the params accept.
     */
    val pendingMessages: List<BaseMessage>
        get() {
            if (!lifecycle.initializeStarted()) {
                Logger.w("Collection is not initialized.")
                return emptyList()
            }
            return channelHandlerManager.cacheManager.getPendingMessages(channel)
                .filter { params.accepts(it) }
                .sortedWith(messageComparator)
        }

    /**
     * Returns a snapshot of cachedMessages once the cached chunk stage is reached. Before that it
     * is empty, so the app never sees a list that is only half reset.
     */
    val succeededMessages: List<BaseMessage>
        get() {
            if (!lifecycle.initializeCache()) {
                Logger.w("Collection is not initialized.")
                return emptyList()
            }
            return cachedMessages.toList()
        }

    /** The succeeded messages of the list, as the app reads them. */
    val cachedMessagesList: List<BaseMessage>
        get() = succeededMessages

    /** The failed messages that the list params accept, as the app reads them to resend or delete. */
    val messagesFiltered: List<BaseMessage>
        get() = channelHandlerManager.cacheManager.loadFailedMessages(channel)
            .filter { params.accepts(it) }
            .sortedWith(messageComparator)

    /**
     * False before the cache stage, so an app check cannot start paging before initialization.
     */
    val hasPreviousMessages: Boolean
        get() {
            if (!lifecycle.initializeCache()) {
                Logger.w("Collection is not initialized.")
                return false
            }
            return hasPrevious
        }

    /**
     * Synchronized, so two callers cannot both pass the INITIALIZE_STARTED check. A disposed or
     * already started collection gets an error through the callback. The callback gets
     * onMessagesLoaded first, with cached messages or an error, and onApiResult second, with the
     * final page or an error.
     */
    @Synchronized
    fun initialize(initPolicy: UpsertPolicy, callback: MessageListsCallback?) {
        Logger.d(">> $className::init(), startingPoint=$startingPoint")

        if (isDisposed) {
            callback?.emitError(CollectionErrorCode.COLLECTION_DISPOSED)
            return
        }

        if (lifecycle.initializeStarted()) {
            callback?.emitError(CollectionErrorCode.INVALID_INITIALIZATION)
            return
        }

        this.initPolicy = initPolicy

        setLifecycle(CollectionLifecycle.INITIALIZE_STARTED)
        channelCache.appendStat(
            LocalCacheStat(
                sdkContext.isLocalCachingEnabled,
                LocalCacheStat.CollectionInterfaceStat(
                    useCache = true,
                    initPolicy = initPolicy
                )
            )
        )

        submitIfEnabled(writeExecutor) {
            // A second guard inside the task: if another initialization already reached the cache
            // stage, this one reports INVALID_INITIALIZATION instead of clearing the list under
            // it.
            if (lifecycle.initializeCache()) {
                callback?.emitError(CollectionErrorCode.INVALID_INITIALIZATION)
                return@submitIfEnabled
            }

            // Flags and list are reset to their constructor state so that the counts in
            // checkCacheHit and updateHasNextFlags only see this load.
            hasPrevious = true
            hasNext = startingPoint != Long.MAX_VALUE
            cachedMessages.clear()
            var cacheHasNext: Boolean? = null
            val localChannel = try {
                channelHandlerManager.getChannel(
                    channelType = channel.channelType,
                    fetchWhenNeeded = true,
                    channelUrl = channel.url,
                    useCache = true
                )
            } catch (e: SendbirdException) {
                Logger.i("get channel failed: $e")
                null
            }
            // copied to compare against the chunk after loading
            val chunk = localChannel?.let { withChannelType(it, ChannelCacheGetter()) }?.copy()

            // Cached messages are delivered first through onMessagesLoaded. The result of the API
            // or cache decision follows later through onApiResult.
            when (val cacheResult = getCachedChunkResult()) {
                is Either.Success -> {
                    // Cached messages are put into the list before the hit check, because
                    // checkCacheHit counts the list around startingPoint.
                    val result = cacheResult.value
                    cachedMessages.addAll(result.messages)
                    cacheHasNext = result.hasNext
                    setCacheSyncedFlag(true)
                    if (callback != null) {
                        runOnCallbackThread(callback) { it.onMessagesLoaded(result.messages, null) }
                    }
                }

                is Either.Failure -> if (callback != null) {
                    runOnCallbackThread(callback) { it.onMessagesLoaded(null, cacheResult.value) }
                }
            }

            // Runs after the cached messages are in the list. A CacheHit means the chunk covers
            // them and holds enough on both sides, so no server page load is needed.
            val cacheHitResult = checkCacheHit(chunk, cachedMessages.toList())
            appendLocalCacheEventStat(
                LoadType.INITIAL_LOAD,
                if (cacheHitResult is CacheResult.CacheHit) CacheLookup.CACHE_HIT else CacheLookup.CACHE_MISS
            )

            // initializeResult sets INITIALIZED whether it succeeds or fails. Everything after
            // this call sees a live collection.
            when (val result = initializeResult(initPolicy, chunk, cacheHitResult, cacheHasNext)) {
                is Either.Success -> {
                    resetCacheSyncedFlag()
                    val pendingMessages = result.value
                    runOnCallbackThread(callback) { it.onApiResult(pendingMessages.messages, null) }
                    // Messages whose upsert moved them to succeeded were removed from the page and
                    // are reported here as sent updates, so the app replaces its pending rows
                    // instead of adding duplicates.
                    val sentMessages = pendingMessages.upsertedMessages
                    if (sentMessages.isNotEmpty()) {
                        notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, sentMessages)
                    }
                }

                is Either.Failure -> if (callback != null) {
                    runOnCallbackThread(callback) { it.onApiResult(null, result.value) }
                }
            }

            // Must follow initializeResult, because requestChangeLogs returns early unless the
            // collection is initialized.
            requestChangeLogs()
            // Runs last. It either refreshes the channel now or reports the refresh that
            // checkCacheHit already made.
            handleCacheHitResult(cacheHitResult)
        }
    }

    /**
     * Pages older messages on the write executor, one task at a time. The anchor is the oldest
     * cached message or, for an empty list, oldestSyncedTs. The callback always fires from the
     * finally block on the callback thread, with either the newly added messages or the caught
     * exception.
     */
    fun loadPrevious(callback: MessageListResultCallback?) {
        Logger.d(
            ">> $className::loadPrevious(). hasPrevious: $hasPrevious, " +
                "unsafe: $unsafe, isLive: $isInitialized"
        )

        // When unsafe is set, the load is attempted even though hasPrevious is false, because that
        // false value may have come from an incomplete server page.
        if ((hasPreviousMessages || unsafe) && isInitialized) {
            submitIfEnabled(writeExecutor) {
                val error = AtomicReference<SendbirdException>()
                val loaded = AtomicReference<PendingMessages>()
                try {
                    checkInitialized()
                    // Checked again inside the task, since an earlier queued load may have changed
                    // the flags. confirmHasPrevious can turn hasPrevious back on before this page
                    // loads.
                    if (!hasPreviousMessages) {
                        if (unsafe) {
                            confirmHasPrevious()
                        }
                        if (!hasPreviousMessages) {
                            // An empty PendingMessages lets the finally block return an empty list
                            // rather than a null one.
                            loaded.set(PendingMessages())
                            return@submitIfEnabled
                        }
                    }

                    val oldestMessage = cachedMessages.peekFirst()
                    // True when the oldest cached message is not older than the synced bound. For
                    // example, oldest message 900 with oldestSyncedTs 800 gives true. An empty
                    // list compares Long.MAX_VALUE and also gives true.
                    val hasNoGap = (oldestMessage?.createdAt ?: Long.MAX_VALUE) >= oldestSyncedTs.value
                    val ts = oldestMessage?.createdAt ?: oldestSyncedTs.value
                    Logger.d(
                        ">> $className::loadPrevious(). oldestMessage: ${oldestMessage?.messageId}, " +
                            "hasNoGap: $hasNoGap, ts: $ts"
                    )
                    val loadResult = loader.loadPreviousMessagesBlocking(ts)
                    val messagesResult = loadResult.messagesResult
                    val source = loadResult.source
                    // The count from params.countNotEqual decides hasPrevious. For example, with
                    // previousResultSize 20, a count of 20 keeps hasPrevious true and a count of
                    // 19 makes it false.
                    val messageCount = params.countNotEqual(messagesResult.messages, ts)
                    Logger.i(
                        ">> $className::loadPrevious(). params size: ${params.previousResultSize}, " +
                            "count : $messageCount"
                    )
                    val hadPrevious = hasPrevious
                    hasPrevious = messageCount >= params.previousResultSize
                    Logger.d(
                        ">> $className::loadPrevious(). source: $source, messages: ${messagesResult.messages.size}" +
                            ", messageCount: $messageCount, hasPrevious: $hasPrevious"
                    )
                    // Only the messages that insertNew returns are kept. Those whose upsert became
                    // succeeded are taken out and reported as sent updates instead.
                    val added = filterFailedMessages(
                        cachedMessages.insertNew(messagesResult.messages),
                        loadResult.upsertResults
                    )
                    loaded.set(PendingMessages(added, loadResult.upsertResults.filterSucceeded()))
                    val loadType = LoadType.LOAD_PREV
                    appendLocalCacheEventStat(
                        loadType,
                        if (loadResult.isFromCache) CacheLookup.CACHE_HIT else CacheLookup.CACHE_MISS
                    )
                    // Every call records one hit or miss stat. A fetch stat is added only when the
                    // page came from the server and a fetch actually happened.
                    if (!loadResult.isFromCache && loadResult.hasFetched) {
                        appendLocalCacheEventStat(loadType, CacheLookup.CACHE_FETCH)
                    }
                    // A false hasPrevious that does not come from a continuous cache read is not
                    // trusted. unsafe makes the next loadPrevious or checkChanges confirm it.
                    if (hadPrevious && !hasPrevious && !source.isCacheHit) {
                        unsafe = true
                    }
                    Logger.d("source=$source, hasNoGap=$hasNoGap")
                    // The synced lower bound moves down only when the cache read was continuous
                    // and started inside the synced range. Otherwise the new messages could sit
                    // beyond a gap.
                    if (source.isCacheHit && hasNoGap) {
                        val newOldestMessage = cachedMessages.peekFirst()
                        if (newOldestMessage != null) {
                            oldestSyncedTs.decreaseTo(newOldestMessage.createdAt)
                        }
                    }
                } catch (e: Exception) {
                    error.set(SendbirdException(e))
                } finally {
                    runOnCallbackThread(this) {
                        val exception = error.get()
                        if (exception == null) {
                            resetCacheSyncedFlag()
                            callback?.onResult(loaded.get().messages, null)
                            val sentMessages = loaded.get().upsertedMessages
                            if (sentMessages.isNotEmpty()) {
                                notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, sentMessages)
                            }
                        } else {
                            callback?.onResult(null, exception)
                        }
                    }
                }
            }
            return
        }

        // Rejects the call without queuing anything. A collection that is initialized but has no
        // previous messages gets an empty list and no error.
        runOnCallbackThread(callback) {
            when (lifecycle) {
                CollectionLifecycle.CREATED,
                CollectionLifecycle.INITIALIZE_STARTED,
                CollectionLifecycle.INITIALIZED_CACHE ->
                    it.onResult(null, SendbirdException("Collection has not been initialized.", 800100))

                CollectionLifecycle.DISPOSED ->
                    it.onResult(null, SendbirdException("Collection has been disposed.", 800600))

                else -> it.onResult(emptyList(), null)
            }
        }
    }

    /**
     * Has effect only when hasPrevious is false and unsafe is set. It asks the data source for one
     * message before the oldest cached one. Any exception returns early and leaves unsafe set, so
     * a later call tries again.
     */
    private fun confirmHasPrevious() {
        Logger.i(
            "confirmHasPrevious(). hasPrevious: $hasPrevious, " +
                "isUnsafe: $unsafe, cachedMessages.oldestMessage=${cachedMessages.peekFirst()?.toLogString()}"
        )

        if (hasPrevious || !unsafe) {
            return
        }

        val oldestMessage = cachedMessages.peekFirst() ?: return
        val localChannel = try {
            channelHandlerManager.getChannel(
                channelType = channel.channelType,
                fetchWhenNeeded = true,
                channelUrl = channel.url,
                useCache = true
            )
        } catch (e: SendbirdException) {
            Logger.i("get channel failed: $e")
            null
        } ?: return

        val hasPreviousResult = try {
            dataSource.getMessagesBlocking(
                localChannel,
                Either.Failure(oldestMessage.createdAt),
                params.copy().apply {
                    // The copy leaves the collection's params unchanged. The query asks for one
                    // previous message, no next messages, and excludes the anchor itself.
                    previousResultSize = 1
                    nextResultSize = 0
                    isInclusive = false
                }
            ).messages.firstOrNull() != null
        } catch (se: SendbirdException) {
            Logger.i("confirmHasPrevious() api exception. $se")
            return
        } catch (e: Throwable) {
            Logger.i("confirmHasPrevious() exception. $e")
            return
        }

        hasPrevious = hasPreviousResult
        unsafe = false
        Logger.i("confirmHasPrevious() done. hasPrevious=$hasPrevious")
    }

    /**
     * Decides how one incoming message changes the list. An empty list takes any accepted message
     * as ADD. Otherwise an accepted message inside the loaded range becomes UPDATE or ADD
     * depending on whether it is already present, a present message that no longer qualifies
     * becomes DELETE, and anything else is NONE. For example, a new message newer than the latest
     * cached one while hasNext is true gives NONE.
     */
    protected fun classifyMessage(message: BaseMessage): ChangeType {
        val belongsTo = params.accepts(message)
        if (cachedMessages.isEmpty) {
            return if (belongsTo) ChangeType.ADD else ChangeType.NONE
        }

        val contains = cachedMessages.contains(message)
        Logger.i("++ contains = $contains, belongsTo = $belongsTo")
        if (belongsTo && shouldAddMessageToView(message)) {
            return if (contains) ChangeType.UPDATE else ChangeType.ADD
        }

        return if (contains) ChangeType.DELETE else ChangeType.NONE
    }

    fun onLocalMessageDone() {}

    /**
     * Turns a local send-state change into list events. Messages from other channels, NOTHING
     * results and messages the params reject are dropped first. Each state moves the pending,
     * failed or succeeded view as needed, and the done and settled hooks run afterwards.
     */
    fun onLocalMessageUpserted(upsertResult: UpsertResult) {
        Logger.d("onLocalMessageUpserted($upsertResult)")
        // Works on the copy from copyMessage and stops if that returns null.
        // fillParentOfMessageAsync later mutates this copy.
        val message = BaseMessage.copyMessage(upsertResult.upsertedMessage) ?: return
        val previousMessage = upsertResult.previousMessage

        if (!belongsToCurrentChannel(message.channelUrl)) {
            Logger.d(
                "doesn't belong to current channel. current: ${channel.url}, " +
                    "upserted channel: ${message.channelUrl}"
            )
            return
        }

        if (upsertResult.type == UpsertType.NOTHING) {
            Logger.i("result type NOTHING")
            return
        }

        if (!params.accepts(message)) {
            Logger.d("message(${message.toLogString()}) doesn't belong to param")
            return
        }

        when (upsertResult.type) {
            UpsertType.PENDING_CREATED -> {
                // thread replies get their parent message filled in first
                if (message.parentMessageId > 0L) {
                    fillParentOfMessageAsync(message)
                } else {
                    notifyMessagesAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, listOf(message))
                }
            }

            UpsertType.PENDING_TO_FAILED ->
                if (previousMessage != null) {
                    notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_FAILED, listOf(message))
                }

            UpsertType.FAILED_TO_PENDING ->
                notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED, listOf(message))

            UpsertType.PENDING_TO_SUCCEEDED,
            UpsertType.FAILED_TO_SUCCEEDED -> if (!hasNext) {
                val resultList = cachedMessages.insertNew(listOf(message))
                if (resultList.isNotEmpty()) {
                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, resultList)
                }
            } else if (previousMessage != null) {
                notifyMessagesDeleted(CollectionEventSource.EVENT_MESSAGE_SENT, listOf(previousMessage))
            }

            UpsertType.TRANSLATED ->
                if (cachedMessages.update(message)) {
                    notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, listOf(message))
                }

            else -> Unit
        }

        when (upsertResult.type) {
            UpsertType.PENDING_CREATED,
            UpsertType.PENDING_TO_SUCCEEDED -> onLocalMessageDone()

            UpsertType.PENDING_TO_FAILED,
            UpsertType.FAILED_TO_PENDING -> {
                onLocalMessageDone()
                onLocalMessageSettled()
            }

            UpsertType.FAILED_TO_SUCCEEDED ->
                onLocalMessageSettled()

            else -> Unit
        }
    }

    fun onLocalMessageSettled() {}

    /**
     * Dispatches precomputed additions, updates and deletions. Before initialization completes,
     * only local sources pass, and only once initialization has started. Each notifier is called
     * with checkOffset false, and a single syncIfNotLocal runs at the end if anything changed.
     */
    fun notifyCacheUpsertResults(results: MessageCacheUpsertResults) {
        Logger.dev(">> $className::notifyCacheUpsertResults(). live: $isInitialized")
        if (handler == null) return
        if (!isInitialized) {
            if (!lifecycle.initializeStarted()) return
            if (!isLocalSource(results.source)) return
            Logger.i("init started. local source: ${results.source}")
        }

        Logger.i(
            ">> $className::notifyCacheUpsertResults(). context: ${results.source}, " +
                "added: ${results.addedMessages.size}, updated: ${results.updatedMessages.size}, " +
                "deleted: ${results.deletedMessages.size}"
        )

        val addedMessages = results.addedMessages
        if (addedMessages.isNotEmpty()) {
            notifyMessagesAdded(results.source, addedMessages, false)
        }
        val updatedMessages = results.updatedMessages
        if (updatedMessages.isNotEmpty()) {
            notifyMessagesUpdated(results.source, updatedMessages, false)
        }
        val deletedMessages = results.deletedMessages
        if (deletedMessages.isNotEmpty()) {
            notifyMessagesDeleted(results.source, deletedMessages, false)
        }
        if (results.hasChanges()) {
            runOnCallbackThread(this) { syncIfNotLocal(results.source) }
        }
    }

    /**
     * Changes from other channels are ignored. Matching messages are classified and merged into
     * cachedMessages by buildUpsertResult before dispatch.
     */
    override fun onMessageUpdated(
        collectionEventSource: CollectionEventSource,
        channel: BaseChannel,
        messages: List<BaseMessage>
    ) {
        Logger.d(
            ">> $className::onMessageUpdated($collectionEventSource, ${channel.url}, " +
                "${messages.map { it.toLogString() }}). currentChannel: ${this.channel.url}"
        )

        if (belongsToCurrentChannel(channel.url)) {
            notifyCacheUpsertResults(buildUpsertResult(collectionEventSource, messages))
        }
    }

    fun onMessageChanged(channel: BaseChannel, message: BaseMessage) {
        if (!belongsToCurrentChannel(channel.url)) return
        onMessageUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, channel, listOf(message))
    }

    /**
     * Classifies every message against the list as it was before this batch. The adds, updates and
     * deletes are applied only after that, so messages in one batch never affect each other's
     * classification.
     */
    fun buildUpsertResult(source: CollectionEventSource, messages: List<BaseMessage>): MessageCacheUpsertResults {
        Logger.i("source: $source, messages: ${messages.size}")

        val result: Map<ChangeType, List<BaseMessage>> = messages.groupBy { classifyMessage(it) }

        val resultAdd = result[ChangeType.ADD] ?: emptyList()
        val resultUpdate = result[ChangeType.UPDATE]?.toMutableList() ?: ArrayList()
        val resultDelete = result[ChangeType.DELETE] ?: emptyList()

        if (params.replyType != ReplyType.NONE) {
            params.messagePayloadFilter.includeThreadInfo
        }

        cachedMessages.insertNew(resultAdd)
        cachedMessages.updateAll(resultUpdate)
        cachedMessages.removeAll(resultDelete)

        return MessageCacheUpsertResults(source, resultAdd, resultUpdate, resultDelete)
    }

    /**
     * Starts a message sync through the cache manager. The completion block records a back-sync
     * fetch stat.
     */
    fun runBackSync(event: SyncEvent) {
        Logger.d("runBackSync: $event")
        channelHandlerManager.cacheManager.messageSyncManager.run(event) {
            appendLocalCacheEventStat(LoadType.BACK_SYNC, CacheLookup.CACHE_FETCH)
        }
    }

    /**
     * Does nothing before initialization. The token source hands out syncToken. When there is no
     * token it falls back to the oldest cached createdAt, or to sdkContext.changelogBaseTs for an
     * empty list. On success the new token is kept, updated messages are classified and deleted
     * ids are removed. A failure leaves the token and the list unchanged.
     */
    open fun requestChangeLogs() {
        Logger.d(">> $className::requestChangeLogs()")
        if (!isInitialized) return

        loader.requestChangeLogs(object : TokenDataSource {
            override fun getToken(): String? = syncToken

            override fun getDefaultTimestamp(): Long? {
                val oldestMessage = cachedMessages.peekFirst()
                if (oldestMessage != null) {
                    Logger.i("oldestMessage=${oldestMessage.messageId}, ts=${oldestMessage.createdAt}")
                    return oldestMessage.createdAt
                }
                Logger.i("changelogBaseTs=${sdkContext.changelogBaseTs}")
                return sdkContext.changelogBaseTs
            }

            override fun clearToken() {
                syncToken = null
            }
        }) { result ->
            when (result) {
                is Either.Success -> {
                    val changeLogs = result.value
                    syncToken = changeLogs.token
                    val upsertResults = buildUpsertResult(CollectionEventSource.MESSAGE_CHANGELOG, changeLogs.updatedMessages)
                    // Deleted ids are removed without classification, so any cached message with a
                    // listed id leaves the view.
                    upsertResults.addDeletedMessages(cachedMessages.removeByIds(changeLogs.deletedMessageIds))
                    notifyCacheUpsertResults(upsertResults)
                }

                is Either.Failure -> Unit
            }
        }
    }

    /**
     * The range is taken from the list's ends, or from the synced bounds when the list is empty.
     * For example, oldest 100, latest 500, hasPrevious false and hasNext true: 300 and 50 are
     * added, 700 is not.
     */
    fun shouldAddMessageToView(message: BaseMessage): Boolean {
        val messageTs = message.createdAt
        val oldestTs = cachedMessages.peekFirst()?.createdAt ?: oldestSyncedTs.value
        val latestTs = cachedMessages.peekLast()?.createdAt ?: latestSyncedTs.value
        val shouldAdd = messageTs in oldestTs..latestTs ||
            (messageTs <= oldestTs && !hasPrevious) ||
            (messageTs >= latestTs && !hasNext)

        Logger.i(
            "shouldAddMessageToView(). message: ${message.toLogString()}, " +
                "oldestMessage: ${cachedMessages.peekFirst()?.toLogString()}, " +
                "oldest/latestTs: [$oldestTs/$latestTs], shouldAdd: $shouldAdd"
        )

        return shouldAdd
    }

    /**
     * These four sources come from local send operations. They are let through during
     * initialization and do not reset the cache-synced flag.
     */
    fun isLocalSource(source: CollectionEventSource): Boolean {
        return setOf(
            CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED,
            CollectionEventSource.LOCAL_MESSAGE_FAILED,
            CollectionEventSource.LOCAL_MESSAGE_CANCELED,
            CollectionEventSource.LOCAL_MESSAGE_RESEND_STARTED
        ).contains(source)
    }

    /**
     * Removes the given failed messages from the cache and returns the removed ids. The lifecycle
     * is checked once to fail fast on the callback thread and once inside the task, because the
     * collection may be disposed while the task is queued.
     */
    fun resend(failedMessages: List<BaseMessage>, callback: StringListCallback?) {
        Logger.d(">> $className::removeFailedMessages(). size: ${failedMessages.size}. lifecycle: $lifecycle")
        try {
            checkLifecycle()
        } catch (e: SendbirdException) {
            runOnCallbackThread(callback, HandlerInvoker(e))
            return
        }

        submitIfEnabled(writeExecutor) {
            try {
                checkLifecycle()
                val deletedIds = channelHandlerManager.cacheManager.removeFailedMessages(channel, failedMessages)

                Logger.i(">> $className::removeFailedMessages(). deleted: ${deletedIds.size}")
                runOnCallbackThread(callback) { it.onResult(deletedIds, null) }
            } catch (e: Exception) {
                runOnCallbackThread(callback) { it.onResult(null, SendbirdException(e)) }
            }
        }
    }

    /** Removes failed messages from the cache; the handler gets those of them that were removed. */
    fun removeFailedMessages(
        failedMessages: List<BaseMessage>,
        handler: (MutableList<BaseMessage>?, SendbirdException?) -> Unit
    ) = resend(failedMessages) { deletedIds, e ->
        handler(deletedIds?.let { ids -> failedMessages.filter { it.requestId in ids }.toMutableList() }, e)
    }

    @Throws(SendbirdException::class)
    abstract fun refreshChannelByApiBlocking(force: Boolean = false): T

    /**
     * Refreshes the channel through the subclass. A retryable error code is reported as a channel
     * event, which also deletes the cached channel. Any other error is only logged. On success the
     * new channel replaces the field before notification.
     */
    private fun refreshChannel(source: CollectionEventSource, detail: CollectionEvent) {
        Logger.d("refreshChannel. $source")

        val refreshedChannel = try {
            refreshChannelByApiBlocking()
        } catch (e: SendbirdException) {
            Logger.i(">> $className::refreshChannel(). e: ${e.code}")
            if (RetryableErrorCodes.codes.contains(e.code)) {
                refreshAndNotify(source, detail, e)
            }
            return
        }
        channel = refreshedChannel
        refreshAndNotify(source, detail, null)
    }

    /**
     * An error is treated like losing the channel. On success, a member state of NONE is treated
     * the same way. Otherwise an update is sent, and when the user is muted the unmute timer is
     * set up.
     */
    fun refreshAndNotify(
        source: CollectionEventSource,
        detail: CollectionEvent,
        error: SendbirdException?
    ) {
        if (error != null) {
            notifyChannelEvent(source, detail, channel.url)
        } else {
            withChannelType(channel) { groupChannel ->
                if (groupChannel.myMemberState == MemberState.NONE) {
                    notifyChannelEvent(source, detail, groupChannel.url)
                } else {
                    notifyChannelUpdated(source, detail)
                    if (groupChannel.myMutedState == MutedState.MUTED) {
                        onMutedStateRequested(MutedState.MUTED)
                    }
                }
            }
        }
    }

    /**
     * Dropped before initialization. The dispatch carries the channel as read at this moment.
     */
    fun notifyChannelUpdated(collectionEventSource: CollectionEventSource, eventDetail: CollectionEvent) {
        Logger.i("source: $collectionEventSource, detail: $eventDetail")
        if (!isInitialized) return
        val currentChannel = channel
        runOnCallbackThread(handler, ChannelMessageDispatch(currentChannel, collectionEventSource, eventDetail))
    }

    /**
     * The cached channel is deleted even before initialization, so stale data does not outlive the
     * event. Only the dispatch depends on initialization. isPublic defaults to false when
     * GroupChannelPredicate yields null.
     */
    fun notifyChannelEvent(
        collectionEventSource: CollectionEventSource,
        eventDetail: CollectionEvent,
        channelUrl: String
    ) {
        Logger.i("source: $collectionEventSource, detail: $eventDetail")
        val isPublic = withChannelType(channel, GroupChannelPredicate()) ?: false
        channelHandlerManager.cacheManager.deleteChannel(channel.url, isPublic)

        if (!isInitialized) return
        runOnCallbackThread(handler, ChannelEventDispatcher(collectionEventSource, eventDetail, channelUrl))
    }

    /**
     * Sent when a huge gap is found, in place of message events. The list itself is not changed
     * here.
     */
    private fun notifyDataChanged() {
        if (!isInitialized) return
        runOnCallbackThread(handler, CloseAction())
    }

    /**
     * Empty batches are dropped. Before initialization completes, only local sources pass. The
     * payload filter is applied to the messages in place before dispatch. checkOffset false lets a
     * batch caller run syncIfNotLocal once for the whole batch.
     */
    fun notifyMessagesAdded(
        source: CollectionEventSource,
        messages: List<BaseMessage>,
        checkOffset: Boolean = true
    ) {
        Logger.i("source: $source, messages: ${messages.size}")

        if (messages.isEmpty()) return

        if (!isInitialized) {
            if (!lifecycle.initializeStarted()) return
            if (!isLocalSource(source)) return
            Logger.i("init started. local source: $source")
        }

        applyParamsToMessages(messages)

        val currentChannel = channel
        runOnCallbackThread(handler, MessageListAddDispatch(currentChannel, source, messages))

        if (checkOffset) {
            syncIfNotLocal(source)
        }
    }

    fun applyParamsToMessages(messages: List<BaseMessage>) {
        for (message in messages) {
            message.applyPayloadFilter(params.messagePayloadFilter)
        }
    }

    /**
     * Same gating as notifyMessagesAdded, but no payload filter is applied, since deleted messages
     * are not shown again.
     */
    fun notifyMessagesDeleted(
        source: CollectionEventSource,
        messages: List<BaseMessage>,
        checkOffset: Boolean = true
    ) {
        Logger.i("source: $source, messages: ${messages.size}")

        if (messages.isEmpty()) return

        if (!isInitialized) {
            if (!lifecycle.initializeStarted()) return
            if (!isLocalSource(source)) return
            Logger.i("init started. local source: $source")
        }

        val currentChannel = channel
        runOnCallbackThread(handler, MessageListDeleteDispatch(currentChannel, source, messages))

        if (checkOffset) {
            syncIfNotLocal(source)
        }
    }

    /**
     * Same gating and payload filtering as notifyMessagesAdded, dispatched as an update.
     */
    fun notifyMessagesUpdated(
        collectionEventSource: CollectionEventSource,
        messages: List<BaseMessage>,
        checkOffset: Boolean = true
    ) {
        Logger.i("source: $collectionEventSource, messages: ${messages.size}")

        if (messages.isEmpty()) return

        if (!isInitialized) {
            if (!lifecycle.initializeStarted()) return
            if (!isLocalSource(collectionEventSource)) return
            Logger.i("init started. local source: $collectionEventSource")
        }

        applyParamsToMessages(messages)

        val currentChannel = channel
        runOnCallbackThread(handler, MessageListUpdateDispatch(currentChannel, collectionEventSource, messages))

        if (checkOffset) {
            syncIfNotLocal(collectionEventSource)
        }
    }

    /**
     * Local sources skip the reset. Every other source calls resetCacheSyncedFlag.
     */
    private fun syncIfNotLocal(source: CollectionEventSource) {
        if (isLocalSource(source)) return
        resetCacheSyncedFlag()
    }

    /**
     * Only group channels are handled, and the channel is read from the cache on the write
     * executor. When a mute is expected and time remains, a timer is set to call back expecting an
     * unmute. When an unmute is expected and the channel no longer shows the user muted, the
     * member entry is updated, leaveUnmuted runs and, if the context is active, an unmute event is
     * sent. If the user is still muted at that point, no new timer is set.
     */
    private fun onMutedStateRequested(expectedMutedState: MutedState) {
        Logger.d("checkMuted. expectedMutedState: $expectedMutedState")
        val currentChannel = channel
        if (currentChannel !is GroupChannel) return

        submitIfEnabled(writeExecutor) {
            val localChannel = try {
                channelHandlerManager.getChannel(
                    channelType = channel.channelType,
                    fetchWhenNeeded = true,
                    channelUrl = channel.url,
                    useCache = true
                )
            } catch (e: SendbirdException) {
                Logger.i("get channel failed: $e")
                null
            }
            val groupChannel = (localChannel as GroupChannel?) ?: return@submitIfEnabled

            val mutedResult = try {
                groupChannel.myMutedInfo
            } catch (e: SendbirdException) {
                Logger.e(e)
                null
            }

            Logger.i("mutedResult: $mutedResult, isActive: ${sdkContext.isActive()}")

            if (expectedMutedState == MutedState.MUTED) {
                if (mutedResult != null && mutedResult.isMuted && mutedResult.remaining > 0L) {
                    createTimeoutScheduler(mutedResult.remaining) { onMutedStateRequested(MutedState.UNMUTED) }
                }
            } else if (mutedResult == null || !mutedResult.isMuted) {
                sdkContext.currentUser?.let {
                    currentChannel.updateMemberMuted(it, false)
                }
                channelHandlerManager.leaveUnmuted(groupChannel)
                if (sdkContext.isActive()) {
                    sdkContext.currentUser?.let {
                        notifyChannelUpdated(
                            CollectionEventSource.EVENT_USER_UNMUTED,
                            CollectionEvent.OnUserUnmuted(it)
                        )
                    }
                }
            }
        }
    }

    /**
     * Only DISPOSED and CREATED throw. A collection whose initialization has started passes.
     */
    @Throws(SendbirdException::class)
    fun checkLifecycle() {
        when (lifecycle) {
            CollectionLifecycle.DISPOSED -> throw SendbirdException("Collection has been disposed.", 800600)
            CollectionLifecycle.CREATED -> throw SendbirdException("Collection has not been initialized.", 800100)
            else -> Unit
        }
    }

    // Fills backwards from latestTs until oldestTs is reached.
    fun internalFillPreviousGap(oldestTs: Long, latestTs: Long) {
        Logger.d(">> $className::fillPreviousGap(). oldestTs=$oldestTs, latestTs=$latestTs")

        if (!prevExecutor.isActive()) return
        // Equal bounds leave no gap to fill, so no task is queued.
        if (oldestTs == latestTs) {
            Logger.d(">> $className::fillPreviousGap(). oldestTs is same as latestTs. stopping.")
            return
        }

        submitIfEnabled(prevExecutor) {
            var baseTs = latestTs
            try {
                while (true) {
                    val results = ArrayList<BaseMessage>()
                    val upsertResults = mutableListOf<UpsertResult>()
                    val loadResult = loader.fetchPrevFromCache(baseTs, 100)
                    val result = loadResult.messagesResult
                    Logger.d(
                        ">> $className::fillPreviousGap(). fillPreviousGap source: ${loadResult.source}, " +
                            "continuous: ${loadResult.source.isCacheHit}, size: $result"
                    )

                    if (!loadResult.source.isCacheHit) {
                        Logger.d(">> $className::fillPreviousGap() not continuous. stopping.")
                        return@submitIfEnabled
                    }
                    if (loadResult.source == LoadSource.CacheAvailable) {
                        appendLocalCacheEventStat(LoadType.GAP_CHECK, CacheLookup.CACHE_FETCH)
                    }

                    results.addAll(result.messages)
                    upsertResults.addAll(loadResult.upsertResults)

                    val shouldLoadMore = shouldFillMore(results, 100, oldestTs)
                    // hasPrevious is recomputed only on the final page, and only while it is still
                    // true. For example, a final page of 37 messages makes it false.
                    if (!shouldLoadMore && hasPrevious) {
                        hasPrevious = results.size >= 100
                        Logger.d(
                            "hasPrevious: $hasPrevious, prevSize: ${results.size}, " +
                                "param size: ${params.previousResultSize}"
                        )
                    }

                    // The next page starts at the oldest message just read, and the synced lower
                    // bound follows it.
                    if (results.isNotEmpty()) {
                        baseTs = getOldestTs(results)
                        oldestSyncedTs.decreaseTo(baseTs)
                    }

                    val succeeded = filterFailedMessages(cachedMessages.insertNew(results), upsertResults)
                    if (succeeded.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, succeeded)
                        }
                    }

                    val updateResults = upsertResults.filterSucceeded()
                    if (updateResults.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, updateResults)
                        }
                    }

                    if (!shouldLoadMore) break
                }
            } catch (e: Exception) {
                Logger.e(e)
            }
        }
    }

    /**
     * Runs after reauthentication. A joined member refreshes the channel. If still joined, it
     * requests changelogs, checks for gaps and settles unsafe. Any other member state goes to
     * ChannelChangelogNotifier. Nothing happens when the cached channel cannot be read.
     */
    fun checkChanges() {
        if (!isInitialized) return

        submitIfEnabled(writeExecutor) {
            val localChannel = try {
                channelHandlerManager.getChannel(
                    channelType = channel.channelType,
                    fetchWhenNeeded = true,
                    channelUrl = channel.url,
                    useCache = true
                )
            } catch (e: SendbirdException) {
                Logger.i("get channel failed: $e")
                null
            }

            if (localChannel != null) {
                withChannelType(localChannel) { groupChannel ->
                    Logger.i(
                        ">> $className::checkChanges(), memberState: ${groupChannel.myMemberState}, " +
                            "unsafe: $unsafe"
                    )
                    if (groupChannel.myMemberState == MemberState.JOINED) {
                        refreshChannel(CollectionEventSource.CHANNEL_CHANGELOG, CollectionEvent.ChannelChangelogApplied)
                        Logger.i(
                            ">> $className::checkChanges(), memberState after refresh: " +
                                "${groupChannel.myMemberState}"
                        )
                        if (groupChannel.myMemberState == MemberState.JOINED) {
                            requestChangeLogs()
                            checkHugeGapAndFillGap()
                            if (unsafe) {
                                confirmHasPrevious()
                            }
                        }
                    } else {
                        runOnCallbackThread(this, ChannelChangelogNotifier(this, groupChannel))
                    }
                }
            }
        }
    }

    // Drops messages whose upsert moved them into the succeeded state; those are reported as updates.
    fun filterFailedMessages(
        resultList: List<BaseMessage>,
        upsertResults: List<UpsertResult>
    ): List<BaseMessage> {
        val succeeded = resultList.toMutableList()
        for ((_, message, type) in upsertResults) {
            if (setOf(UpsertType.PENDING_TO_SUCCEEDED, UpsertType.FAILED_TO_SUCCEEDED).contains(type)) {
                succeeded.remove(message)
            }
        }
        return succeeded
    }

    /**
     * Cancels any pending unmute timer and clears the field. Calling it when no timer exists is
     * harmless.
     */
    fun stopTimeoutScheduler() {
        Logger.d("stopTimeoutScheduler. $timeoutScheduler")
        timeoutScheduler?.cancel(true)
        timeoutScheduler = null
    }

    /**
     * The previous timer is cancelled first, so only the latest remaining time counts. The delay
     * is padded by 1000 beyond the given timeout. The field is cleared before the handler runs, so
     * the handler can start a new timer.
     */
    fun createTimeoutScheduler(timeout: Long, handler: TimeoutScheduler.TimeoutHandler) {
        Logger.d("createTimeoutScheduler. timeout: $timeout, previous: $timeoutScheduler")

        timeoutScheduler?.cancel(true)

        val scheduler = TimeoutScheduler("bmc-auh", timeout + 1000) {
            Logger.i("timeout handler timed out")
            timeoutScheduler = null
            handler.onTimeout(null)
        }
        scheduler.start()
        timeoutScheduler = scheduler
    }

    /**
     * A positive remaining time starts the unmute timer. A null restriction or no remaining time
     * cancels it.
     */
    override fun onMuteUserChanged(restrictionInfo: RestrictionInfo?) {
        Logger.d("onCurrentUserMuteChanged. restrictionInfo: $restrictionInfo")
        if (restrictionInfo != null && restrictionInfo.remaining > 0L) {
            createTimeoutScheduler(restrictionInfo.remaining) { onMutedStateRequested(MutedState.UNMUTED) }
        } else {
            stopTimeoutScheduler()
        }
    }

    /**
     * In prefetch mode, while hasNext is true, it reads one cache page of nextResultSize.
     * Otherwise it reads pages of 100 until shouldFillMore stops it. A non-continuous read stops
     * the loop. hasNext is taken from the page when given, or else estimated from the page size.
     */
    fun internalFillNextGap(
        isPrefetch: Boolean,
        oldestTs: Long,
        targetTs: Long
    ) {
        Logger.d(
            ">> $className::fillNextGap(). isPrefetch: $isPrefetch, oldestTs=$oldestTs, " +
                "targetTs=$targetTs, hasNext: $hasNext"
        )

        if (!readExecutor.isActive()) return

        // Fixed before queuing. For example, isPrefetch true with hasNext false gives prefetchOnce
        // false, so the fill reads full pages of 100 toward targetTs.
        val prefetchOnce = isPrefetch && hasNext
        submitIfEnabled(readExecutor) {
            var baseTs = oldestTs
            try {
                while (true) {
                    val results = mutableListOf<BaseMessage>()
                    val upsertResults = mutableListOf<UpsertResult>()
                    val fetchSize = if (prefetchOnce) params.nextResultSize else 100

                    val cacheResult = loader.loadNextFromCache(baseTs, fetchSize, hasNext)
                    val result = cacheResult.messagesResult

                    Logger.d(
                        ">> $className::fillNextGap(). fillNextGap source: ${cacheResult.source}, " +
                            "continuous: ${cacheResult.source.isCacheHit}, size: $result"
                    )

                    if (!cacheResult.source.isCacheHit) {
                        Logger.d(">> $className::fillNextGap() not continuous. stopping.")
                        return@submitIfEnabled
                    }
                    if (cacheResult.source == LoadSource.CacheAvailable) {
                        appendLocalCacheEventStat(LoadType.GAP_CHECK, CacheLookup.CACHE_FETCH)
                    }

                    results.addAll(filterFailedMessages(result.messages, cacheResult.upsertResults))
                    upsertResults.addAll(cacheResult.upsertResults)

                    val resultHasNext = result.hasNext
                    if (resultHasNext != null) {
                        hasNext = resultHasNext
                    } else if (hasNext) {
                        Logger.d("manual hasNext in fillNextGap")
                        // Used when the page carries no hasNext. For example, with fetchSize 100,
                        // a count of 100 keeps hasNext true and 60 makes it false. A hasNext that
                        // is already false is left as it is.
                        hasNext = params.countNotEqual(result.messages, baseTs) >= fetchSize
                    }

                    // The next page starts after the newest message just read, and the synced
                    // upper bound follows it.
                    baseTs = getLatestTs(results)
                    latestSyncedTs.increaseTo(baseTs)

                    val shouldLoadMore = !prefetchOnce && shouldFillMore(results, fetchSize, targetTs)
                    Logger.d(
                        "fillNextGap. prefetchOnce: $prefetchOnce baseTs: $baseTs, targetTs: $targetTs, " +
                            "shouldLoadMore: $shouldLoadMore"
                    )

                    val succeeded = filterFailedMessages(cachedMessages.insertNew(results), upsertResults)
                    if (succeeded.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, succeeded)
                        }
                    }

                    val updateResults = upsertResults.filterSucceeded()
                    if (updateResults.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, updateResults)
                        }
                    }

                    if (!shouldLoadMore) break
                }
            } catch (e: Exception) {
                Logger.e(e)
            }
        }
    }

    /**
     * Blocking despite its name: it runs on the calling thread, here the gap executor. It loads
     * messages on both sides of baseTs. The first attempt that does not throw ends the loop, even
     * with an empty result. A page that throws is retried, up to 3 failures in all. An empty
     * result sets both hasPrevious and hasNext to false, and any attempt that does not throw
     * clears unsafe.
     */
    fun internalFillPreviousAndNextAsync(baseTs: Long) {
        Logger.d("fillPreviousAndNextBlocking(). baseTs: $baseTs")

        var results: List<BaseMessage>? = null
        var retryCount = 0

        while (true) {
            try {
                val loadResult = loader.loadPreviousAndNextFromCache(baseTs, hasNext)
                appendLocalCacheEventStat(LoadType.GAP_CHECK, CacheLookup.CACHE_FETCH)

                Logger.d("fillPreviousAndNextBlocking(). messages result: ${loadResult.messagesResult}")
                val messages = loadResult.messagesResult.messages
                results = messages
                if (messages.isNotEmpty()) {
                    val oldestTs = getOldestTs(messages)
                    val latestTs = getLatestTs(messages)

                    Logger.i("fillPreviousAndNextBlocking(). oldestTS: $oldestTs, latestTs: $latestTs")

                    // The page's oldest and latest messages widen the synced range on both sides.
                    oldestSyncedTs.decreaseTo(oldestTs)
                    latestSyncedTs.increaseTo(latestTs)

                    val succeeded = filterFailedMessages(
                        cachedMessages.insertNew(messages),
                        loadResult.upsertResults
                    )
                    // For example, with previousResultSize 20, 20 cached messages before baseTs
                    // keep hasPrevious true.
                    hasPrevious = cachedMessages.countBefore(baseTs, false) >= params.previousResultSize
                    val resultHasNext = loadResult.messagesResult.hasNext
                    // With prefetch enabled, the page's hasNext is not applied. When hasNext is
                    // already false, one forward page is prefetched from the latest cached message
                    // on the read executor.
                    if (prefetchOnReconnect) {
                        if (!hasNext) {
                            val latestMessage = cachedMessages.peekLast()
                            if (latestMessage != null) {
                                internalFillNextGap(true, latestMessage.createdAt, Long.MAX_VALUE)
                            }
                        }
                    } else if (resultHasNext != null) {
                        hasNext = resultHasNext
                    } else if (hasNext) {
                        Logger.d("manual hasNext")
                        hasNext = cachedMessages.countAfter(baseTs, false) >= params.nextResultSize
                    }

                    if (succeeded.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, succeeded)
                        }
                    }

                    val updateResults = loadResult.upsertResults.filterSucceeded()
                    if (updateResults.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, updateResults)
                        }
                    }
                } else {
                    hasPrevious = false
                    hasNext = false
                }

                unsafe = false
            } catch (e: Exception) {
                Logger.e(e)
                retryCount++
            }

            Logger.i("++ results size=${results?.size ?: -1}, retry count=$retryCount")
            if (results != null || retryCount >= 3) return
        }
    }

    /**
     * Runs on the gap executor after reconnects. An empty list is filled around startingPoint.
     * When the synced range already covers the cached messages, it only prefetches. Otherwise the
     * server is asked whether the gap is huge. A huge gap only signals the app, and a small one is
     * merged and then continued by next and previous fills.
     */
    fun checkHugeGapAndFillGap() {
        Logger.d(
            "internalCheckHugeGapAndFillGap(). cachedMessages size=${cachedMessages.size()}, " +
                "hasNext: $hasNext, prefetchMessagesOnReconnect: $prefetchOnReconnect"
        )

        if (!gapExecutor.isActive() || !isInitialized) return

        submitIfEnabled(gapExecutor) {
            try {
                checkInitialized()
            } catch (se: SendbirdException) {
                return@submitIfEnabled
            }

            if (cachedMessages.size() <= 0) {
                internalFillPreviousAndNextAsync(startingPoint)
                return@submitIfEnabled
            }

            val prev = oldestSyncedTs.value
            val next = latestSyncedTs.value
            val oldestMessage = cachedMessages.peekFirst()!!
            val oldestMessageTs = oldestMessage.createdAt
            // Long.MAX_VALUE stands for the newest end when the list already reaches the latest
            // message.
            val latestMessageTs = if (hasNext) cachedMessages.peekLast()!!.createdAt else Long.MAX_VALUE

            // For example, with hasNext true, synced bounds [100, 900] and cached messages [150,
            // 800], the list is inside the synced range and no server check is made.
            if (hasNext && prev <= oldestMessageTs && next >= latestMessageTs) {
                Logger.d("internalCheckHugeGapAndFillGap(). messages synced. prefetching")
                if (prefetchOnReconnect) {
                    internalFillNextGap(true, next, latestMessageTs)
                }
                return@submitIfEnabled
            }

            try {
                // Sends both cached ends, both synced bounds, and how many cached messages lie
                // beyond each bound, so the server can judge the gap on each side.
                val hugeGapRequest = HugeGapParams(
                    channel.url,
                    channel.channelType,
                    oldestMessageTs,
                    prev,
                    cachedMessages.countBefore(prev, true),
                    next,
                    latestMessageTs,
                    cachedMessages.countAfter(next, true)
                )

                val (hugeGap, gapCheckResult) = loader.checkHugeGapBlocking(hugeGapRequest)
                Logger.i(
                    "internalCheckHugeGapAndFillGap(). hugeGap: $hugeGap, " +
                        "hasMore: [${gapCheckResult?.isPrevContinuous}, ${gapCheckResult?.isNextContinuous}]"
                )
                Logger.i("size: [${gapCheckResult?.prevMessages?.size}, ${gapCheckResult?.nextMessages?.size}]")

                appendLocalCacheEventStat(LoadType.GAP_CHECK, CacheLookup.CACHE_FETCH)

                // For a huge gap, the list is not patched. The app is told through
                // notifyDataChanged.
                if (hugeGap) {
                    runOnCallbackThread(this) { notifyDataChanged() }
                    return@submitIfEnabled
                }

                if (gapCheckResult == null) return@submitIfEnabled

                if (gapCheckResult.prevMessages.isNotEmpty()) {
                    oldestSyncedTs.decreaseTo(getOldestTs(gapCheckResult.prevMessages))
                }
                if (gapCheckResult.nextMessages.isNotEmpty()) {
                    latestSyncedTs.increaseTo(getLatestTs(gapCheckResult.nextMessages))
                }

                val resultList = ArrayList<BaseMessage>()
                resultList.addAll(gapCheckResult.nextMessages)
                resultList.addAll(gapCheckResult.prevMessages)

                if (resultList.isNotEmpty()) {
                    val succeeded = filterFailedMessages(
                        cachedMessages.insertNew(resultList),
                        gapCheckResult.upsertResults
                    )
                    if (succeeded.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesAdded(CollectionEventSource.MESSAGE_FILL, succeeded)
                        }
                    }

                    val updateResults = gapCheckResult.upsertResults.filterSucceeded()
                    if (updateResults.isNotEmpty()) {
                        runOnCallbackThread(this) {
                            notifyMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_SENT, updateResults)
                        }
                    }
                }

                // When the next side is not continuous, the fill runs only if prefetch is enabled
                // and then in prefetch mode. A continuous next side is filled fully up to
                // latestMessageTs.
                if (gapCheckResult.isNextContinuous || prefetchOnReconnect) {
                    internalFillNextGap(!gapCheckResult.isNextContinuous, latestSyncedTs.value, latestMessageTs)
                }
                if (gapCheckResult.isPrevContinuous) {
                    internalFillPreviousGap(oldestMessageTs, oldestSyncedTs.value)
                }
            } catch (e: SendbirdException) {
                Logger.i("hugegap exception: " + Log.getStackTraceString(e))
                Logger.i("Manually filling gap.")
                if (prefetchOnReconnect) {
                    internalFillNextGap(true, latestSyncedTs.value, latestMessageTs)
                }
                internalFillPreviousGap(oldestMessageTs, oldestSyncedTs.value)
            }
        }
    }

    /**
     * Leaving a channel is handled like deleting it.
     */
    override fun onChannelLeft(
        collectionEventSource: CollectionEventSource,
        eventDetail: CollectionEvent,
        channel: BaseChannel
    ) {
        onChannelDeleted(collectionEventSource, eventDetail, channel.url, channel.channelType)
    }

    /**
     * Stops the unmute timer before the event, since the channel no longer applies to this
     * collection.
     */
    override fun onChannelDeleted(
        collectionEventSource: CollectionEventSource,
        eventDetail: CollectionEvent,
        channelUrl: String,
        channelType: ChannelType
    ) {
        Logger.d(">> $className::onChannelDeleted() source=$collectionEventSource, detail=$eventDetail")
        if (belongsToCurrentChannel(channelUrl)) {
            stopTimeoutScheduler()
            notifyChannelEvent(collectionEventSource, eventDetail, channelUrl)
        }
    }

    override fun onChannelEvent(
        collectionEventSource: CollectionEventSource,
        eventDetail: CollectionEvent,
        channel: BaseChannel
    ) {
        Logger.d(">> $className::onChannelUpdated() source=$collectionEventSource, detail: $eventDetail")
        if (belongsToCurrentChannel(channel.url)) {
            notifyChannelUpdated(collectionEventSource, eventDetail)
        }
    }

    /**
     * One update is sent when any channel in the batch is the current one, not one per matching
     * channel.
     */
    override fun onChannelsEvent(
        collectionEventSource: CollectionEventSource,
        eventDetail: CollectionEvent,
        channels: List<BaseChannel>
    ) {
        Logger.d(">> $className::onChannelsUpdated() source=$collectionEventSource, detail: $eventDetail")

        if (channels.firstOrNull { belongsToCurrentChannel(it.url) } != null) {
            notifyChannelUpdated(collectionEventSource, eventDetail)
        }
    }

    /**
     * Drops cached messages older than the channel's message offset and reports them.
     * notifyMessagesDeleted ignores an empty result.
     */
    fun onMessageOffsetChanged(channel: BaseChannel) {
        if (!belongsToCurrentChannel(channel.url)) {
            return
        }
        withChannelType(channel) { groupChannel ->
            Logger.d("onMessageOffsetTimestampChanged. offset: ${groupChannel.messageOffsetTimestampValue}")

            val oldMessages = cachedMessages.removeOlderThan(groupChannel.messageOffsetTimestampValue)
            notifyMessagesDeleted(CollectionEventSource.EVENT_CHANNEL_CHANGED, oldMessages)
        }
    }

    /**
     * Runs under the base lock. initializeDone is read before super.dispose changes the lifecycle.
     * Executors are stopped with shutdownNow, so queued fills and loads are dropped. Without
     * clearCache, a new single-thread executor runs the post-dispose chunk sync, and shutdown
     * after submit still lets that job finish.
     */
    override fun dispose(clearCache: Boolean) {
        synchronized(lock) {
            val hasBeenInitialized = lifecycle.initializeDone()
            Logger.i(">> $className::cleanUp($clearCache). hasBeenInitialized: $hasBeenInitialized")
            super.dispose(clearCache)
            stopTimeoutScheduler()
            handler = null

            writeExecutor.shutdownNow()
            readExecutor.shutdownNow()
            prevExecutor.shutdownNow()
            gapExecutor.shutdownNow()

            loader.dispose()

            hasNext = false
            hasPrevious = false

            if (!clearCache) {
                val executor = Executors.newSingleThreadExecutor()
                submitSafely(executor) {
                    runPostDisposeJobs(hasBeenInitialized)
                    channelHandlerManager.cacheManager.touchChannel(channel.url)
                }
                executor.shutdown()
            }
        }
    }

    /**
     * Only runs when local caching is on, the collection had finished initialization and the list
     * is not empty. With no chunk it creates one from the latest cached createdAt. With a chunk
     * that ends earlier, it extends the chunk to that timestamp. For example, with chunk endTs
     * 1000 and latest message 1200, the chunk is extended to 1200.
     */
    fun runPostDisposeJobs(hasBeenInitialized: Boolean) {
        Logger.d(">> $className::runPostDisposeJobs($hasBeenInitialized)")
        if (!sdkContext.isLocalCachingEnabled || !hasBeenInitialized) return

        Logger.d(
            "Message count: ${cachedMessages.size()}, Oldest message: ${cachedMessages.peekFirst()?.toLogString()}" +
                ", latest message: ${cachedMessages.peekLast()?.toLogString()}"
        )
        val latestMessage = cachedMessages.peekLast() ?: return
        val latestTs = latestMessage.createdAt
        val localChannel = try {
            channelHandlerManager.getChannel(
                channelType = channel.channelType,
                fetchWhenNeeded = true,
                channelUrl = channel.url,
                useCache = true
            )
        } catch (e: SendbirdException) {
            Logger.i("get channel failed: $e")
            null
        } ?: return

        val chunk = withChannelType(localChannel, ChannelCacheSupplier())
        Logger.d("Previous chunk: $chunk. latest messages ts : $latestTs")
        if (chunk == null) {
            Logger.d("Didn't have chunk. create new chunk from $latestTs")
            runBackSync(CreateChunkSyncEvent(localChannel, SyncTrigger.DISPOSE, latestTs))
        } else if (latestTs > chunk.endTs) {
            Logger.d("Extend chunk to $latestTs")
            runBackSync(ExtendChunkSyncEvent(localChannel, SyncTrigger.DISPOSE, -1L, latestTs))
        }
    }

    override fun dispose() {
        Logger.dev(">> $className::dispose()")
        dispose(false)
    }

    /**
     * Sets both flags from counts around startingPoint. When nothing newer is expected, cached
     * messages after the latest one are appended to the result. The synced range is then set to
     * the list's ends.
     */
    fun applyHasNextAfterCache(cacheHasNext: Boolean?, pendingMessages: PendingMessages) {
        Logger.d("hasNext?: $cacheHasNext")
        updateHasNextFlags(cacheHasNext)

        // append cached messages after the loaded ones when there is nothing newer on the server
        if (!hasNext) {
            val nextMessages = loadNextMessagesFromCache()
            if (nextMessages.isNotEmpty()) {
                pendingMessages.messages.addAll(nextMessages)
            }
        }

        expandSyncedTs()
    }

    /**
     * Builds the first page from the cache on a hit, or through loadInitialFromApi on a miss. A
     * failure also runs onInitApiFailed. Either way the lifecycle becomes INITIALIZED before
     * returning.
     */
    fun initializeResult(
        initPolicy: UpsertPolicy,
        chunk: MessageChunk?,
        cacheHitResult: CacheResult,
        cacheHasNext: Boolean?
    ): Either<PendingMessages, SendbirdException> {
        Logger.d("initPolicy=$initPolicy, cacheHitResult=$cacheHitResult, cacheHasNext=$cacheHasNext")
        val result: Either<PendingMessages, SendbirdException> = when (cacheHitResult) {
            is CacheResult.CacheHit -> {
                // On a hit, every message already in the list is the result, and no upsert results
                // are reported.
                val pendingMessages = PendingMessages(cachedMessages.toList(), emptyList())
                applyHasNextAfterCache(cacheHasNext, pendingMessages)
                Either.Success(pendingMessages)
            }

            is CacheResult.CacheMiss -> when (val apiResult = loadInitialFromApi()) {
                is Either.Success -> {
                    val loadResult = apiResult.value
                    val pendingMessages = applyApiResult(initPolicy, loadResult)
                    applyHasNextAfterCache(loadResult.messagesResult.hasNext, pendingMessages)
                    Either.Success(pendingMessages)
                }

                is Either.Failure -> {
                    val exception = apiResult.value
                    onInitApiFailed(chunk, exception)
                    Either.Failure(exception)
                }
            }
        }
        setLifecycle(CollectionLifecycle.INITIALIZED)
        return result
    }

    /**
     * CACHE_AND_REPLACE_BY_API clears the list first, so the page replaces what the cache
     * delivered. Any other policy merges the page into the cached messages.
     */
    fun applyApiResult(initPolicy: UpsertPolicy, loadResult: UpsertResultAndMessages): PendingMessages {
        when (initPolicy) {
            UpsertPolicy.CACHE_AND_REPLACE_BY_API -> cachedMessages.clear()
            else -> Unit
        }
        val messagesResult = loadResult.messagesResult
        Logger.d("initialize::api result: ${messagesResult.messages}, policy: $initPolicy")
        val succeeded = filterFailedMessages(cachedMessages.insertNew(messagesResult.messages), loadResult.upsertResults)
        return PendingMessages(succeeded, loadResult.upsertResults.filterSucceeded())
    }

    /**
     * An empty list leaves everything unchanged. A chunk that covers the list makes the whole list
     * count as synced. Otherwise the synced range collapses to one point: the latest message for a
     * Long.MAX_VALUE start, the oldest message for a 0 start, and unchanged for any other start. A
     * false hasPrevious then becomes unsafe.
     */
    fun onInitApiFailed(chunk: MessageChunk?, exception: SendbirdException) {
        Logger.d("Failed from api: ${exception.code}, empty: ${cachedMessages.isEmpty}")
        if (cachedMessages.isEmpty) return

        val cacheList = cachedMessages.toList()
        if (chunk != null && chunk.covers(cacheList)) {
            Logger.i("expanding syncedTs")
            expandSyncedTs()
        } else {
            if (startingPoint == Long.MAX_VALUE) {
                Logger.i(
                    "setting syncedTs to latest message[${cachedMessages.peekLast()?.createdAt}]. " +
                        "(sp=Long.MAX_VALUE)"
                )
                val latestMessage = cachedMessages.peekLast()
                if (latestMessage != null) {
                    latestSyncedTs.value = latestMessage.createdAt
                    oldestSyncedTs.value = latestMessage.createdAt
                }
            } else if (startingPoint == 0L) {
                Logger.i("setting syncedTs to oldest message[${cachedMessages.peekFirst()?.createdAt}]. (sp=0)")
                val oldestMessage = cachedMessages.peekFirst()
                if (oldestMessage != null) {
                    latestSyncedTs.value = oldestMessage.createdAt
                    oldestSyncedTs.value = oldestMessage.createdAt
                }
            }
            if (!hasPrevious) {
                unsafe = true
            }
        }
    }

    /**
     * For example, with sizes [20, 20], 25 cached messages before startingPoint and 5 after, and
     * no exact value, hasPrevious is true and hasNext is false. A non-null exactHasNext always
     * wins over the count.
     */
    private fun updateHasNextFlags(exactHasNext: Boolean?) {
        val prevCount: Int = cachedMessages.countBefore(startingPoint, false)
        val nextCount: Int = cachedMessages.countAfter(startingPoint, false)
        Logger.i("params size: [" + params.previousResultSize + "," + params.nextResultSize + "], exactHasNext: " + exactHasNext)
        Logger.d("count before/after: [$prevCount / $nextCount]")
        hasPrevious = prevCount >= params.previousResultSize

        hasNext = exactHasNext
            ?: run {
                Logger.d("manual hasNext")
                nextCount >= params.nextResultSize
            }

        Logger.d("++ hasPrevious=$hasPrevious, hasNext=$hasNext")
    }

    /**
     * The bounds are assigned directly to the list's ends, so this can narrow as well as widen the
     * synced range. An empty list leaves both bounds unchanged.
     */
    fun expandSyncedTs() {
        Logger.d("cachedMessages empty: ${cachedMessages.isEmpty}")
        val oldestMessage = cachedMessages.peekFirst()
        if (oldestMessage != null) {
            oldestSyncedTs.value = oldestMessage.createdAt
        }

        val latestMessage = cachedMessages.peekLast()
        if (latestMessage != null) {
            latestSyncedTs.value = latestMessage.createdAt
        }
    }

    fun setCacheSyncedFlag(isSynced: Boolean) {}

    private fun resetCacheSyncedFlag() {
        setCacheSyncedFlag(false)
    }

    /**
     * Loads cached messages after the latest one, or after 0 for an empty list. Only the messages
     * that insertNew returns are handed back.
     */
    fun loadNextMessagesFromCache(): List<BaseMessage> {
        val latestTs = cachedMessages.peekLast()?.createdAt ?: 0L
        val messages = loader.loadNextCachedMessages(latestTs)
        val resultList = cachedMessages.insertNew(messages)
        Logger.d("-- list size = ${resultList.size}")
        return resultList
    }

    /**
     * The finally block sets INITIALIZED_CACHE even on failure or disposal, so the getters and the
     * second initialize guard see the cache stage as done.
     */
    fun getCachedChunkResult(): Either<MessageListResult, SendbirdException> {
        return try {
            if (isDisposed) {
                throw SendbirdException("Collection has been disposed.", 800600)
            }
            Either.Success(loader.loadPendingMessages(startingPoint, true))
        } catch (e: Exception) {
            Logger.warnException(e)
            Either.Failure(SendbirdException(e))
        } finally {
            setLifecycle(CollectionLifecycle.INITIALIZED_CACHE)
        }
    }

    /**
     * Loads both sides of startingPoint through loadPreviousAndNextFromCache using the current
     * hasNext. A disposed collection or any exception becomes a Failure.
     */
    fun loadInitialFromApi(): Either<UpsertResultAndMessages, SendbirdException> {
        return try {
            if (isDisposed) {
                throw SendbirdException("Collection has been disposed.", 800600)
            }
            Either.Success(loader.loadPreviousAndNextFromCache(startingPoint, hasNext))
        } catch (e: Exception) {
            Logger.warnException(e)
            Either.Failure(SendbirdException(e))
        }
    }

    /**
     * A miss when there is no chunk, when the chunk does not cover the list, or when too few
     * previous messages exist and the chunk's previous sync is not done. When too few next
     * messages exist, the channel is refreshed and the hit depends on CacheTimestampPredicate. The
     * results built after that refresh carry true, which handleCacheHitResult reads through
     * channelRefreshed.
     */
    fun checkCacheHit(chunk: MessageChunk?, cacheList: List<BaseMessage>): CacheResult {
        Logger.d("chunk: $chunk, cacheList: [${cacheList.firstOrNull()?.createdAt}, ${cacheList.lastOrNull()?.createdAt}]")
        if (chunk == null) {
            return CacheResult.CacheMiss(false)
        }
        if (!chunk.covers(cacheList)) {
            return CacheResult.CacheMiss(false)
        }

        val prevCount = cachedMessages.countBefore(startingPoint, false)
        Logger.d("prevCount: $prevCount, prevSize: ${params.previousResultSize}")
        if (!chunk.prevSyncDone && prevCount < params.previousResultSize) {
            return CacheResult.CacheMiss(false)
        }

        val nextCount = cachedMessages.countAfter(startingPoint, false)
        Logger.d("nextCount: $nextCount, nextSize: ${params.nextResultSize}")
        // For example, with nextResultSize 20 and 20 cached messages after startingPoint, the
        // result is a hit with no refresh. With 12, the refresh decides.
        return if (nextCount < params.nextResultSize) {
            try {
                channel = refreshChannelByApiBlocking(true)
                val hasLatest: Boolean =
                    withChannelType(channel, CacheTimestampPredicate(chunk)) ?: false
                Logger.d("hasLatestMessage: $hasLatest, latest: " + withChannelType(channel, ChannelCursorGetter()).toString())

                if (hasLatest) {
                    CacheResult.CacheHit(true)
                } else {
                    CacheResult.CacheMiss(true)
                }
            } catch (e: SendbirdException) {
                Logger.i(">> $className::refreshChannel(). e: ${e.code}")
                CacheResult.CacheMiss(true, e)
            }
        } else {
            CacheResult.CacheHit(false)
        }
    }

    /**
     * When checkCacheHit already refreshed the channel, only notification is left. Its error is
     * reported only for retryable codes, and other errors are dropped. When no refresh happened,
     * refreshChannel runs now.
     */
    fun handleCacheHitResult(cacheHitResult: CacheResult) {
        if (cacheHitResult.channelRefreshed) {
            if (cacheHitResult is CacheResult.CacheHit) {
                refreshAndNotify(CollectionEventSource.CHANNEL_REFRESH, CollectionEvent.ChannelRefreshed, null)
            } else if (cacheHitResult is CacheResult.CacheMiss) {
                val exception = cacheHitResult.channelException
                if (exception == null) {
                    refreshAndNotify(CollectionEventSource.CHANNEL_REFRESH, CollectionEvent.ChannelRefreshed, null)
                } else if (RetryableErrorCodes.codes.contains(exception.code)) {
                    refreshAndNotify(CollectionEventSource.CHANNEL_REFRESH, CollectionEvent.ChannelRefreshed, exception)
                }
            }
        } else {
            refreshChannel(CollectionEventSource.CHANNEL_REFRESH, CollectionEvent.ChannelRefreshed)
        }
    }

    /**
     * Nothing is recorded unless local caching is enabled. Each stat carries the channel, the
     * anchor, the load type, the init policy and collectionId.
     */
    fun appendLocalCacheEventStat(measuredOn: LoadType, event: CacheLookup) {
        val useCache = sdkContext.isLocalCachingEnabled
        Logger.i("appendLocalCacheEventStat(measuredOn: $measuredOn, event: $event, useCache: $useCache).")
        if (!useCache) {
            return
        }

        channelCache.appendStat(
            LocalCacheEventStat(
                channel.url,
                startingPoint,
                measuredOn,
                event,
                sdkContext.statsConfig.deviceInfo.osVersion,
                initPolicy?.name,
                true,
                collectionId
            )
        )
    }

    /**
     * The parent is looked up in memory first and then, with local caching on, in the database.
     * The child is dispatched as pending even when no parent is found. Running on the write
     * executor keeps it ordered behind queued list writes.
     */
    private fun fillParentOfMessageAsync(childMessage: BaseMessage) {
        Logger.i("messageId: ${childMessage.messageId}, parentMessageId: ${childMessage.parentMessageId}")
        submitIfEnabled(writeExecutor) {
            var parentMessage = cachedMessages.findById(childMessage.parentMessageId)
            Logger.i("parent from mem: ${parentMessage?.message}")
            if (parentMessage == null && sdkContext.isLocalCachingEnabled) {
                parentMessage = channelHandlerManager.cacheManager.getMessage(
                    childMessage.channelUrl,
                    childMessage.parentMessageId
                )
                Logger.i("parent from db: ${parentMessage?.message}")
            }
            if (parentMessage != null) {
                childMessage.applyParentMessage(parentMessage)
            }
            runOnCallbackThread(this) {
                notifyMessagesAdded(CollectionEventSource.LOCAL_MESSAGE_PENDING_CREATED, listOf(childMessage))
            }
        }
    }

    fun belongsToCurrentChannel(channelUrl: String): Boolean {
        return channelUrl == channel.url
    }

    /**
     * The canceled message is dispatched as an update with a local source, so it passes even
     * during initialization.
     */
    fun onMessageCanceled(canceledMessage: BaseMessage) {
        if (!belongsToCurrentChannel(canceledMessage.channelUrl)) {
            return
        }

        notifyMessagesUpdated(CollectionEventSource.LOCAL_MESSAGE_CANCELED, listOf(canceledMessage))

        onLocalMessageDone()
    }

    /**
     * Live messages join only when the list already reaches the newest message. With hasNext true
     * they are left for the next fill.
     */
    override fun onMessageReceived(
        collectionEventSource: CollectionEventSource,
        channel: BaseChannel,
        message: BaseMessage
    ) {
        Logger.dev(
            ">> $className::onMessageAdded($collectionEventSource, ${channel.url}, ${message.toLogString()})." +
                " currentChannel: ${this.channel.url}, hasNext: $hasNext"
        )

        if (belongsToCurrentChannel(channel.url) && !hasNext) {
            notifyCacheUpsertResults(buildUpsertResult(collectionEventSource, listOf(message)))
        }
    }

    /**
     * pollById removes the message. Ids that are not cached produce no event.
     */
    override fun onMessageDeleted(collectionEventSource: CollectionEventSource, channel: BaseChannel, messageId: Long) {
        Logger.d(
            ">> $className::onMessageDeleted($collectionEventSource, ${channel.url}, $messageId). " +
                "currentChannel: ${this.channel.url}"
        )
        if (belongsToCurrentChannel(channel.url)) {
            val message = cachedMessages.pollById(messageId)
            if (message != null) {
                notifyMessagesDeleted(collectionEventSource, listOf(message))
            }
        }
    }

    /**
     * Without prefetch, hasNext is forced to true, because messages may have arrived while
     * disconnected. The checks queued by checkChanges then decide the real value.
     */
    override fun onAuthenticated() {
        Logger.dev(">> BaseMessageCollection::onAuthenticated()")
        Logger.d("prefetchMessagesOnReconnect: $prefetchOnReconnect, hasNext: $hasNext")
        if (!prefetchOnReconnect) {
            hasNext = true
        }
        checkChanges()
    }

    override fun onAuthenticating(fromReconnect: Boolean) {
        Logger.dev(">> BaseMessageCollection::onAuthenticating(), fromReconnect$fromReconnect")
    }

    /**
     * Only the unmute timer is stopped. The list and the flags are kept for the next connection.
     */
    override fun onDisconnected(logout: Boolean) {
        Logger.dev(">> BaseMessageCollection::onDisconnected(), logout: $logout")
        stopTimeoutScheduler()
    }
}
