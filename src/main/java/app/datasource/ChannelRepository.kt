package app.datasource

import app.broadcast.GroupChannelSortData
import app.concurrency.Either
import app.error.ChatException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import groupchannel.GroupChannelListQuery
import app.state.ListenerRegistry
import com.google.gson.JsonObject

/**
 * Extends ListenerRegistry so callers can register ChannelListener instances for change and delete
 * events.
 */
interface ChannelRepository : ListenerRegistry<ChannelListener> {
    fun getChannelsFromCache(): List<GroupChannel>
    @Throws(ChatException::class)
    fun createChannels(type: ChannelType, jsonObjects: List<JsonObject>): List<BaseChannel>
    /**
     * By default the channel is written to both memory and the database.
     */
    fun upsertChannel(channel: BaseChannel, upsertType: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB): BaseChannel
    fun getAllCachedChannels(): List<BaseChannel>
    fun deleteChannels(channelUrls: List<String>, keepChannel: Boolean = false): Int
    @Throws(ChatException::class)
    fun createChannelFromJson(type: ChannelType, jsonObject: JsonObject, forceRefresh: Boolean): BaseChannel
    /**
     * Limit defaults to the query's own limit.
     */
    fun loadChannelsWithoutMemCache(query: GroupChannelListQuery, limit: Int = query.limit, syncHttpResult: Either<Long, String>? = null): List<GroupChannel>
    fun upsertChannels(channels: List<BaseChannel>, channelUpsertType: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB): List<BaseChannel>
    /**
     * By default disappearing and frozen channels are returned too; pass false to exclude them.
     */
    fun getChannelFromCache(channelUrl: String, includeDisappearing: Boolean = true, includeFrozen: Boolean = true): BaseChannel?
    fun deleteChannelsFromCache(channelUrls: List<String>)
    fun removeChannel(channelUrl: String)
    fun hasChannel(channelUrl: String): Boolean
    fun getChannelsList(): List<BaseChannel>
    fun deleteChannelOf(channel: BaseChannel)
    fun clearAll()
    fun isOpen(): Boolean
    fun getChannel(channelUrl: String): BaseChannel?
    fun getChannelQuery(channelUrl: String): GroupChannelSortData?
}
