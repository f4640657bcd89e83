/*
 * Caches channels in a concurrent map keyed by URL and mirrors group and feed channels to the
 * database through DAO jobs run by BaseDataSource helpers. Writes go through upsertChannel, where
 * ChannelUpsertType picks memory, database or both. putChannelInMemory keeps an already cached
 * instance and merges the new channel's JSON into it, so references held elsewhere see the update.
 * createOrUpdateChannel follows the same rule for server payloads. Upserts and channel creation
 * hold one reentrant lock, and chunk resets and touches notify registered ChannelListeners through
 * the broadcaster.
 */
package app.datasource

import app.broadcast.GroupChannelSortData
import app.concurrency.Either
import app.concurrency.getBooleanOrDefault
import app.concurrency.getStringOrDefault
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import app.groupchannel.withChannelType
import com.google.gson.JsonObject
import app.log.Logger
import app.sdk.AppContext
import app.state.ListenerBroadcaster
import app.state.ListenerRegistry
import db.Repository
import groupchannel.GroupChannelListQuery
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Listener registration is delegated to the same broadcaster that sends notifications.
 * createChannelInstance builds a channel only when createOrUpdateChannel finds no cached one.
 */
internal class LocalChannelCache(val context: AppContext, private val db: CacheDatabase,
    private val createChannelInstance: (ChannelType, JsonObject) -> BaseChannel,
    private val broadcaster: ListenerBroadcaster<ChannelListener> = ListenerBroadcaster(false)
) : BaseDataSource<Repository>(context, db), ChannelRepository,
    ListenerRegistry<ChannelListener> by broadcaster {
    /**
     * Reads such as getChannelsFromCache and hasChannel use this map without taking the lock.
     */
    private val channelMap = ConcurrentHashMap<String, BaseChannel>()
    /**
     * Reentrant because locked methods call one another. For example, upsertChannels holds it
     * while upsertChannel takes it again.
     */
    private val lock = ReentrantLock()

    /**
     * Reads the database directly and does not fill channelMap.
     */
    override fun getAllCachedChannels(): List<BaseChannel> {
        Logger.debug(">> ChannelDataSource::loadAllChannelsWithoutMemCache()")
        return addDbJobInline(listOf<BaseChannel>()) { dao ->
            dao.fetchAllChannels()
        }
    }

    /**
     * Keeps only GroupChannel instances, so open and feed channels are dropped.
     */
    override fun getChannelsFromCache(): List<GroupChannel> = channelMap.values.mapNotNull { it as? GroupChannel }

    /**
     * Looks only at the database row, so the result is null if the row is missing or is not a
     * group channel.
     */
    override fun getChannelSortData(channelUrl: String): GroupChannelSortData? {
        val dbChannel = (addDbJobInline<BaseChannel?>(null) { dao ->
            dao.getChannel(channelUrl)
        })
        return (dbChannel as? GroupChannel)?.let { GroupChannelSortData.fromChannel(it) }
    }

    /**
     * Only URLs found in memory are passed to the database delete. With keepMemCache true the
     * entry stays in the map; otherwise it is removed and its chunk is reset. Example: for [a, b]
     * with only a cached, the delete gets [a]. If nothing matches, no DB job runs and 0 is
     * returned.
     */
    override fun deleteChannels(channelUrls: List<String>, keepMemCache: Boolean): Int {
        Logger.debug(">> ChannelDataSource::deleteChannels() channel urls=$channelUrls, keepMemCache=$keepMemCache")
        val delCount = ArrayList(channelUrls)
            .fold(mutableListOf<String>()) { list, url ->
                (if (keepMemCache) getChannelFromCache(url) else removeChannelFromMemory(url))?.url?.let { list.add(it) }
                list
            }
            .takeIf(MutableList<String>::isNotEmpty)
            ?.let { urls ->
                addDbJobForced(0, false) { dao ->
                    deleteChannelsByUrls(urls, dao)
                }
            }
            ?: 0

        return delCount
    }

    override fun getChannel(channelUrl: String): BaseChannel? = loadChannelFromDb(channelUrl)

    /**
     * Hits in the map need no lock. A miss reaches the database only when fromDb is set and local
     * caching is enabled.
     */
    override fun getChannelFromCache(channelUrl: String, fromDb: Boolean, cacheResult: Boolean): BaseChannel? {
        return (channelMap[channelUrl]
            ?: if (fromDb && context.isLocalCachingEnabled) {
                // The map is checked again under the lock, so a channel loaded meanwhile by
                // another thread is reused rather than read again.
                lock.withLock {
                    (channelMap[channelUrl]
                        ?: loadChannelFromDb(channelUrl)?.also { channel ->
                            if (cacheResult) {
                                putChannelInMemory(channel)
                            }
                        })
                }
            } else {
                null
            })
    }

    /**
     * URLs not in memory are ignored. Each found channel is handed to withChannelType, whose
     * callback broadcasts AddedBroadcast and resets the group channel's chunk. All found channels
     * are then upserted with the default upsert type.
     */
    override fun resetMessageChunks(channelUrls: List<String>) {
        Logger.debug(">> ChannelDataSource::resetMessageChunk(). channels size: ${channelUrls.size}")
        channelUrls.mapNotNull { channelMap[it] }
            .also { channels ->
                channels.forEach {
                    it.withChannelType(object : Function1<GroupChannel, Unit> {
                        override fun invoke(channel: GroupChannel) {
                            broadcaster.broadcast(AddedBroadcast(it))
                            channel.resetMessageChunk()
                        }
                    })
                }
            }.also { upsertChannels(it) }
    }

    /**
     * Only a cached channel is touched. It is stamped with the current epoch milliseconds and
     * persisted through upsertChannel.
     */
    override fun touchChannel(channelUrl: String) {
        Logger.debug("updateMessageCollectionLastAccessedAt: $channelUrl")
        channelMap[channelUrl]?.let { channel ->
            channel.messageCollectionLastAccessedAt = System.currentTimeMillis()
            upsertChannel(channel)
            broadcaster.broadcast(DeletedBroadcast(channel))
        }
    }

    /**
     * Returns a snapshot copy, so later map changes do not show up in the returned list.
     */
    override fun getChannelsList(): List<BaseChannel> = ArrayList(channelMap.values)

    /**
     * An empty URL gives false without any DB access. The database is queried only when the map
     * misses.
     */
    override fun hasChannel(channelUrl: String): Boolean {
        return channelUrl.isNotEmpty() && (channelMap.containsKey(channelUrl) || addDbJobInline(false) { dao ->
            dao.hasChannel(channelUrl)
        })
    }

    override fun putChannelInMemory(channel: BaseChannel) {
        // Nothing is stored while memory caching is disabled.
        if (context.isMemoryCacheDisabled) {
            return
        }

        val previous: BaseChannel? = channelMap[channel.url]
        // Compares identity hashes, not equals, so a second object for the same URL counts as a
        // different instance even if it is equal.
        val x = System.identityHashCode(previous)
        val y = System.identityHashCode(channel)

        Logger.debug("channel: ${channel.url}, previous: $x, new: $y")

        // A different instance is merged into the cached one, which stays in the map, and the new
        // object is not stored. Otherwise the channel is stored as is.
        if (previous != null && x != y) {
            Logger.debug("different instance case: (${channel.url}, ${channel.name})")
            updateChannelPayload(previous, channel.toJson(), channel.isDirty)
        } else {
            channelMap[channel.url] = channel
        }
    }

    /**
     * Clears only the memory map. Database rows are kept.
     */
    override fun clearAll() {
        Logger.debug(">> ChannelDataSource::clearCache()")
        channelMap.clear()
    }

    /**
     * First resets and upserts every in-memory channel, then clears the database. The memory map
     * itself is left filled.
     */
    override fun clearDb(): Boolean {
        Logger.debug(">> ChannelDataSource::clearDb()")
        resetAllMessageChunks()
        return addDbJobForced(true, true) { dao ->
            dao.clear()
            true
        }
    }

    /**
     * Database rows are filtered again with query.matches. A SendbirdException during the query or
     * matching yields an empty list instead of propagating.
     */
    override fun loadChannelsWithoutMemCache(query: GroupChannelListQuery, limit: Int, oldestSortData: Either<Long, String>?): List<GroupChannel> {
        Logger.debug(">> ChannelDataSource::loadChannelsWithoutCache(${query.order}, count=$limit, base=$oldestSortData)")
        return addDbJobInline(listOf<GroupChannel>()) { dao ->
            try {
                dao.loadChannels(query, limit, oldestSortData)
                    .mapNotNull { page ->
                        page.takeIf(query::matches)
                    }
            } catch (e: SendbirdException) {
                Logger.warning("Query load validation failed $e. query: $query")
                listOf()
            }
        }
    }

    /**
     * A SendbirdException for one object is logged and that object is skipped, while the rest are
     * still created in input order. All payloads are treated as clean (isDirty false).
     */
    @Throws(SendbirdException::class)
    override fun createChannels(type: ChannelType, channelObjects: List<JsonObject>): List<BaseChannel> {
        return lock.withLock {
            channelObjects.mapNotNull { channelObject ->
                try {
                    createOrUpdateChannel(type, channelObject, isDirty = false)
                } catch (e: SendbirdException) {
                    Logger.error(">> LocalCacheManager::createChannels() failed to create channel")
                    null
                }
            }
        }
    }

    /**
     * Always returns the argument. If a different instance was already cached, the returned object
     * is not the one kept in the map.
     */
    override fun upsertChannel(channel: BaseChannel, channelUpsertType: ChannelUpsertType): BaseChannel {
        return lock.withLock {
            Logger.debug(">> ChannelDataSource::upsertChannel(), channel url: ${channel.url}, type: ${channel.channelType}, upsertType: $channelUpsertType")
            when (channelUpsertType) {
                ChannelUpsertType.MEMORY -> {
                    putChannelInMemory(channel)
                }

                // Refreshes memory only when the URL is already cached, so no new entry is added.
                // The database write covers only group and feed channels with local caching
                // enabled.
                ChannelUpsertType.DB -> {
                    if (channelMap[channel.url] != null) {
                        putChannelInMemory(channel)
                    }

                    if (channel.isGroupOrFeed() && context.isLocalCachingEnabled) {
                        // The Boolean result of the DB job is not used.
                        addDbJobInline(true,
                            DbUpsertAction(
                                channel
                            ))
                    }
                }

                // Memory is always updated, before the optional database write.
                ChannelUpsertType.MEMORY_AND_DB -> {
                    putChannelInMemory(channel)

                    if (channel.isGroupOrFeed() && context.isLocalCachingEnabled) {
                        addDbJobInline(true,
                            DbUpsertAndCacheAction(
                                channel
                            ))
                    }
                }
            }
            channel
        }
    }

    override fun upsertChannels(channels: List<BaseChannel>, channelUpsertType: ChannelUpsertType): List<BaseChannel> {
        Logger.debug(
            ">> ChannelDataSource::upsertChannels() ${channels.size}, ${
                channels.map {
                    System.identityHashCode(it)
                }
            }"
        )

        // Holding the lock across the batch stops other locked operations from interleaving. The
        // input list is returned unchanged.
        return lock.withLock {
            channels.onEach { channel ->
                upsertChannel(channel, channelUpsertType)
            }
        }
    }

    /**
     * Delegates to the database handle and may be null.
     */
    override val dao: Repository?
        get() = db.dao

    @Throws(SendbirdException::class)
    override fun createOrUpdateChannel(type: ChannelType, channelObject: JsonObject, isDirty: Boolean): BaseChannel {
        return lock.withLock {
            // A missing channel_url becomes an empty string before the cache lookup.
            val url = channelObject.getStringOrDefault("channel_url", "")
            Logger.debug(">> LocalCacheManager::createOrUpdateChannel() channel type=$type, channel url=$url, dirty=$isDirty")
            // On a hit, the payload is merged into the cached instance and that instance is
            // returned. On a miss, a new instance is built but is not put in the map here.
            getChannelFromCache(url)?.also { channel ->
                updateChannelPayload(channel, channelObject, isDirty)
            } ?: createChannelInstance(type, channelObject)
        }
    }

    private fun updateChannelPayload(channel: BaseChannel, payload: JsonObject, dirty: Boolean) {
        Logger.debug("updateChannelPayload. channel dirty: ${channel.isDirty}, payload dirty: $dirty")
        // A dirty payload never overwrites a clean channel. A clean payload applies to any
        // channel, and afterwards the channel's flag equals the payload's. Example: a clean
        // channel with a dirty payload returns here. A dirty channel with a clean payload is
        // applied and becomes clean.
        if (dirty && !channel.isDirty) {
            return
        }

        // The payload is applied only when channelType matches the runtime class check. A mismatch
        // skips it without any error.
        when (channel.channelType) {
            ChannelType.GROUP ->
                if (channel.isGroupChannel()) {
                    // For clean ephemeral group payloads, the payload's last_message,
                    // unread_message_count and unread_mention_count are overwritten with the
                    // channel's current values, so applying it keeps them. If there is no
                    // lastMessage, the payload's last_message is kept.
                    if (payload.getBooleanOrDefault("is_ephemeral", false) && !dirty) {
                        (channel as GroupChannel).also { _channel ->
                            _channel.lastMessage?.also {
                                payload.add("last_message", it.toJson())
                            }
                            payload.addProperty("unread_message_count", _channel.unreadMessageCount)
                            payload.addProperty("unread_mention_count", _channel.unreadMentionCount)
                        }
                    }

                    channel.applyJson(payload)
                    channel.isDirty = dirty
                }

            ChannelType.OPEN ->
                if (channel.isOpenChannel()) {
                    channel.applyJson(payload)
                    channel.isDirty = dirty
                }

            ChannelType.FEED -> if (channel.isFeedChannel()) {
                channel.applyJson(payload)
                channel.isDirty = dirty
            }
        }
    }

    /**
     * Works on a snapshot of the map values. Every channel gets ChangedBroadcast and a chunk
     * reset, and then all are upserted.
     */
    private fun resetAllMessageChunks() {
        Logger.debug(">> ChannelDataSource::resetAllMessageChunk()")
        channelMap.values.toList()
            .also { channels ->
                channels.forEach { ch ->
                    broadcaster.broadcast(ChangedBroadcast(ch))
                    ch.withChannelType(ResetAllChunkAction)
                }
            }.also { upsertChannels(it) }
    }

    /**
     * Reads the database only and never updates memory.
     */
    private fun loadChannelFromDb(channelUrl: String): BaseChannel? {
        return addDbJobInline<BaseChannel?>(null) { dao ->
            dao.getChannel(channelUrl)
        }
    }

    private fun removeChannelFromMemory(channelUrl: String): BaseChannel? {
        // Removing a channel also resets its message chunk through ResetChunkAction.
        return channelMap.remove(channelUrl)?.also { it.withChannelType(ResetChunkAction) }
    }

    private fun deleteChannelsByUrls(groupChannelUrls: List<String>, dao: Repository): Int {
        // Returns the DAO's count of deleted rows.
        return dao.deleteChannels(groupChannelUrls)
    }
}
