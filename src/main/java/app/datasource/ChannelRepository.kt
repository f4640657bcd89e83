/*
 * Declares the channel cache contract shared by memory and database storage: creating channels
 * from JSON, upserting, looking up, deleting and clearing them. Observers are registered through
 * ListenerRegistry, and ChannelCacheManager both delegates to it and subscribes to its channel
 * events.
 */
package app.datasource

import app.broadcast.GroupChannelSortData
import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import groupchannel.GroupChannelListQuery
import app.state.ListenerRegistry
import com.google.gson.JsonObject

internal interface ChannelRepository : ListenerRegistry<ChannelListener> {
    fun getChannelsFromCache(): List<GroupChannel>
    @Throws(SendbirdException::class)
    fun createChannels(type: ChannelType, jsonObjects: List<JsonObject>): List<BaseChannel>
    /**
     * By default the channel is written to both memory and the database.
     */
    fun upsertChannel(channel: BaseChannel, upsertType: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB): BaseChannel
    fun getAllCachedChannels(): List<BaseChannel>
    /**
     * keepChannel defaults to false. ChannelCacheManager calls this only after the channel's
     * messages have been removed.
     */
    fun deleteChannels(channelUrls: List<String>, keepChannel: Boolean = false): Int
    @Throws(SendbirdException::class)
    fun createOrUpdateChannel(type: ChannelType, channelObject: JsonObject, isDirty: Boolean): BaseChannel
    /**
     * The limit defaults to the query's own limit, and a null oldestSortData applies no lower
     * bound.
     */
    fun loadChannelsWithoutMemCache(query: GroupChannelListQuery, limit: Int = query.limit, oldestSortData: Either<Long, String>? = null): List<GroupChannel>
    fun upsertChannels(channels: List<BaseChannel>, channelUpsertType: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB): List<BaseChannel>
    /**
     * By default a memory miss is looked up in the database and the result is cached; pass false to
 * skip either step.
     */
    fun getChannelFromCache(channelUrl: String, fromDb: Boolean = true, cacheResult: Boolean = true): BaseChannel?
    fun resetMessageChunks(channelUrls: List<String>)
    fun touchChannel(channelUrl: String)
    fun hasChannel(channelUrl: String): Boolean
    fun getChannelsList(): List<BaseChannel>
    fun putChannelInMemory(channel: BaseChannel)
    fun clearAll()
    fun clearDb(): Boolean
    /**
     * Returns null when no channel is found for the URL.
     */
    fun getChannel(channelUrl: String): BaseChannel?
    fun getChannelSortData(channelUrl: String): GroupChannelSortData?
}
