/*
 * Coordinates the channel and message caches by handing four interfaces to default implementations
 * built in the constructor, and overriding only the members that must touch more than one store.
 * Channel deletion runs cache disposal, then message deletion, then row deletion, in that order.
 * When the repository reports a channel change, that channel's state is disposed in the message
 * sync service. When the database file grows past the configured size, a background job deletes
 * succeeded messages one channel at a time, in a chosen order, until the file fits. The emptying
 * flag guards that job, and it reports progress to an optional ChannelDeletionListener.
 */
package app.datasource

import android.content.Context
import app.broadcast.ChannelEventHandler
import app.broadcast.ChannelManager
import app.broadcast.ChannelSyncManager
import app.broadcast.ChannelSyncManagerImpl
import app.cache.CacheOrder
import app.cache.ChannelOrderEntry
import app.concurrency.ByteUnit
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.groupchannel.OpenChannel
import app.listener.InitResultHandler
import app.log.Logger
import app.message.BaseMessage
import app.message.SendingStatus
import app.message.send.MessageSyncManager
import app.message.send.MessageSyncService
import app.queue.RequestQueue
import app.sdk.AppContext
import stats.StatsManager
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Coordinating class to be used for [CacheStore] [ChannelSyncManager] [ChannelRepository] and [MessageSyncService]
 * All methods specific to one of the interfaces above should call it internally.
 */
internal class ChannelCacheManager(
    private val context: AppContext,
    private val requestQueue: RequestQueue,
    private val channelManager: ChannelManager,
    private val db: CacheDatabase,
    statsCollectorManager: StatsManager,
    private val internalBroadcaster: (ChannelEventHandler.() -> Unit) -> Unit,
    private val messageManager: CacheStore = DbMessageDataSource(context, db),
    private val channelRepository: ChannelRepository = LocalChannelCache(
        context,
        db,
        channelManager::createChannel,
    ),
    private val channelQueryDataSource: ChannelSyncManager = ChannelSyncManagerImpl(
        context,
        channelManager,
        channelRepository,
        statsCollectorManager,
    ),
    private val localSource: MessageSyncService = MessageSyncManager(
        context,
        channelManager,
        statsCollectorManager,
    ),
) : CacheStore by messageManager, ChannelRepository by channelRepository, ChannelSyncManager by channelQueryDataSource,
    MessageSyncService by localSource {

    /**
     * Registered with the repository in the init block. A changed channel has its state disposed
     * in the message sync service, while a deleted channel triggers nothing here.
     */
    private val channelEventListener: ChannelListener = object : ChannelListener {
        override fun onChannelDeleted(channel: BaseChannel) {
        }

        override fun onChannelChanged(channel: BaseChannel) {
            Logger.debug("onBeforeResetMessageChunk ${channel.url}.")
            getLocalSource().disposeChannels(listOf(channel.url))
        }
    }

    /**
     * True only while a trim job is scheduled or running. It is set before the executor starts and
     * cleared in that job's finally block, so overlapping calls return early instead of starting a
     * second trim.
     */
    internal val emptying = AtomicBoolean()

    init {
        channelRepository.addListener(channelEventListener)
    }

    /**
     * Computed once at construction from the configured megabytes, so a later change to the config
     * does not move this limit.
     */
    private val maxDbSizeB = ByteUnit.MEGABYTE.toByte(context.initParams.localCacheConfig.maxSizeMb)

    /**
     * Called once for each channel whose messages a trim deletes, and once when the trim ends,
     * even if nothing was deleted.
     */
    var listener: ChannelDeletionListener? = null

    interface ChannelDeletionListener {
        fun onChannelDeleted(channel: BaseChannel)

        fun onEmptyFinished()
    }

    fun deleteChannel(channelUrl: String, keepChannel: Boolean = false): Int = deleteChannels(listOf(channelUrl), keepChannel)

    /**
     * Messages go first, then deleteChannelMessages removes them again and evicts the channels from
     * cache, and only then the repository deletes the channel rows.
     */
    override fun deleteChannels(channelUrls: List<String>, keepChannel: Boolean): Int {
        // Cached state is disposed before any stored data is removed.
        disposeChannels(channelUrls)
        deleteChannelMessages(channelUrls)
        // Calls the repository directly rather than this.deleteChannels, which would recurse into
        // this override, and returns the repository's count.
        return channelRepository.deleteChannels(channelUrls, keepChannel)
    }

    /**
     * Deletes the channels' messages and evicts them from cache before
     * returning the second value of deleteMessagesOfChannels for the same URLs and status.
     */
    fun deleteChannelMessages(channelUrls: List<String>, status: SendingStatus? = null): Long {
        disposeChannels(channelUrls)
        resetMessageChunks(channelUrls)
        // The trim loop subtracts this second value from a byte count to estimate the new database
        // size.
        return deleteMessagesOfChannels(channelUrls, status).second
    }

    /**
     * If current db size exceeds [AppOptions.cacheConfig.maxSizeMb], trim channels.
     */
    @Synchronized
    fun reduceDbSizeIfExceedsMaxSize() {
        // The file size is read on the calling thread; all trimming happens later on the executor.
        var dbSize = DatabaseFileManager.getDatabaseSize(context.applicationContext)
        Logger.debug("reduceDbSizeIfExceedsMaxSize. dbSize: $dbSize, maxDbSizeB: $maxDbSizeB, emptying: ${emptying.get()}")
        // A size equal to the limit counts as within it. For example, with a 50 MB limit, a file
        // of exactly 52428800 bytes is left alone.
        if (emptying.get() || dbSize <= maxDbSizeB) return

        // Set while still inside this synchronized method, so a second caller sees true before the
        // job even starts.
        emptying.set(true)

        ExecutorUtils.runOnExecutor(ExecutorFactory, "ccm-rdsiems") {
            // Only group channels are ever trimmed; other channel types are skipped.
            val channels = getAllCachedChannels().filterIsInstance<GroupChannel>()
            val cacheConfig = context.initParams.localCacheConfig
            Logger.debug("emptying the db. currentSize: $dbSize, maxSize set: ${cacheConfig.maxSizeMb}MB, order: ${cacheConfig.order}")
            try {
                val order: Comparator<ChannelOrderEntry> = when (cacheConfig.order) {
                    CacheOrder.MESSAGE_COLLECTION_ACCESSED_AT -> channelOrder
                    // CUSTOM without a comparator falls back to the built-in mention/recency
                    // order.
                    CacheOrder.CUSTOM -> cacheConfig.customComparator ?: channelOrder
                }
                // Each channel is paired with its count of SUCCEEDED messages, and channels with
                // none are dropped. The list is sorted ascending, so the first entry is the first
                // to lose its messages.
                val sortedByDeletionOrder = channels
                    .map { ChannelOrderEntry(it, countMatching(it.url, SendingStatus.SUCCEEDED)) }
                    .filter { it.messageCount > 0 } // filter out channels without messages.
                    .sortedWith(order)
                    .toMutableList()

                Logger.debug("total channels: ${channels.size}, channels sorted to deletion: ${sortedByDeletionOrder.size}")

                // Returning here still runs the finally block, so the listener is notified and the
                // flag is cleared.
                if (sortedByDeletionOrder.isEmpty()) return@runOnExecutor
                val deletedChannels = mutableListOf<ChannelOrderEntry>()

                // Stops as soon as the size fits or no candidate channels remain.
                while (dbSize > maxDbSizeB && sortedByDeletionOrder.isNotEmpty()) {
                    val first = sortedByDeletionOrder.removeFirstOrNull() ?: continue
                    Logger.debug("deleting messages in channel: ${first.channel.url}. messageCount: ${first.messageCount}")
                    deletedChannels.add(first)
                    // Deletes only SUCCEEDED messages; the channel row itself stays in the
                    // database.
                    val deletedSize = deleteChannelMessages(listOf(first.channel.url), SendingStatus.SUCCEEDED)
                    // measure the real size when supported, otherwise estimate it from the deleted size
                    dbSize = if (vacuum()) {
                        DatabaseFileManager.getDatabaseSize(context.applicationContext)
                    } else {
                        val estimatedReducedSize = dbSize - deletedSize
                        Logger.debug("deletedSize: $deletedSize, estimatedReducedSize: $estimatedReducedSize")
                        if (estimatedReducedSize >= 0) estimatedReducedSize else 0
                    }
                    Logger.debug("dbSize after deleting channel ${first.channel.url}: $dbSize")
                    listener?.onChannelDeleted(first.channel)
                }

                Logger.debug(
                    "dbSize after all deletion: ${DatabaseFileManager.getDatabaseSize(context.applicationContext)}B," +
                        " deleted channels(${deletedChannels.size}): $deletedChannels",
                )
            } finally {
                // Runs on every exit, including exceptions. It notifies the listener, clears the
                // flag, and then restarts message sync.
                listener?.onEmptyFinished()
                emptying.set(false)
                startMessageSync()
            }
        }
    }

    /**
     * Clears the repository and message memory caches, and also OpenChannel's own cache.
     */
    override fun clearMemoryCache() {
        channelRepository.clearAll()
        messageManager.clearMemoryCache()
        OpenChannel.clearCache()
    }

    /**
     * The && short-circuits: if clearing the channel store fails, the message store is not cleared
     * and false is returned.
     */
    override fun clearDb(): Boolean {
        // Clears both the channel and the message stores.
        return channelRepository.clearDb() && messageManager.clearDb()
    }

    /**
     * create passes only the required arguments, so the constructor defaults build all four
     * delegates.
     */
    companion object Factory {
        fun create(
            context: AppContext,
            requestQueue: RequestQueue,
            channelManager: ChannelManager,
            db: CacheDatabase,
            statsCollectorManager: StatsManager,
            internalBroadcaster: (ChannelEventHandler.() -> Unit) -> Unit,
        ): ChannelCacheManager {
            return ChannelCacheManager(context, requestQueue, channelManager, db, statsCollectorManager, internalBroadcaster)
        }

        /**
         * Orders entries ascending by unread mention count, then by the last message's createdAt,
         * with a missing last message sorting first. For example, mentions 0 versus 2 puts the
         * first channel first. With equal mentions, timestamps 100 and 200 compare as -1, and two
         * null timestamps compare as 0. Any pair that is not both group channels compares as
         * equal.
         */
        private val channelOrder: Comparator<ChannelOrderEntry> = Comparator { a, b ->
            var comparison = 0
            if (a.channel.isGroupChannel() && b.channel.isGroupChannel()) {
                val aChannel = a.channel as GroupChannel
                val bChannel = b.channel as GroupChannel
                if (aChannel.unreadMentionCount != bChannel.unreadMentionCount) {
                    comparison = aChannel.unreadMentionCount.compareTo(bChannel.unreadMentionCount)
                } else {
                    val aTs = aChannel.lastMessage?.createdAt
                    val bTs = bChannel.lastMessage?.createdAt
                    if (aTs != null && bTs != null) {
                        comparison = aTs.compareTo(bTs)
                    } else if (aTs == null && bTs != null) {
                        comparison = -1
                    } else if (aTs != null) {
                        comparison = 1
                    }
                }
            }
            comparison
        }
    }

    fun getChannelQueryDataSource() = channelQueryDataSource

    fun getLocalSource() = localSource

    fun getEmptying() = emptying

    fun registerHandler(context: Context, handler: InitResultHandler) {
        // Opens the database and reports the outcome through the handler.
        db.open(context, handler)
    }

    fun stopSyncManagers() {
        Logger.info("stopSyncManagers() called")
        // Stops the sync managers first, then calls cancel on the delegates.
        stopSync()
        cancel()
    }

    fun syncItemsAndNotify(channel: BaseChannel, messages: List<BaseMessage>): Boolean {
        // Upserts first, then delivers every upsert result to the event handlers in a single
        // broadcaster call. It returns only the updated flag.
        val (updated, upsertResults) = upsertMessages(channel, messages)
        internalBroadcaster {
            upsertResults.forEach {
                onMessageUpserted(it)
            }
        }
        return updated
    }

    fun stopSyncJobs() = stopSyncManagers()

    fun initDatabase(context: Context, handler: InitResultHandler) = registerHandler(context, handler)

    fun getGroupChannels(): List<GroupChannel> = getChannelsFromCache()

    /**
     * Loading from the database triggers the size check and, if needed, a background trim.
     */
    fun onLoadedFromDb() = reduceDbSizeIfExceedsMaxSize()

    fun startChannelSync() = startSync()

    fun deleteMessagesByIds(channelUrl: String, messageIds: List<Long>): Int = deleteMessages(channelUrl, messageIds)

    /**
     * Returns the same instance as getLocalSource.
     */
    val messageSyncManager: MessageSyncService get() = localSource

    fun saveMessages(channel: BaseChannel, messages: List<BaseMessage>): Boolean = syncItemsAndNotify(channel, messages)

    fun applyMessagesToChannel(channel: BaseChannel, messages: List<BaseMessage>): Boolean = syncItemsAndNotify(channel, messages)
}
