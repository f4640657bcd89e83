/*
 * Turns one change-log response into a result: it upserts the updated channels, removes the
 * deleted ones from the cache, and keeps the paging flag and next token.
 */
package app.sync

import app.broadcast.ChannelManager
import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongOrNull
import app.concurrency.getObjectListOrDefault
import app.concurrency.getStringListOrDefault
import app.concurrency.getStringOrNull
import app.datasource.ChannelUpsertType
import app.error.SendbirdException
import app.groupchannel.GroupChannel
import com.google.gson.JsonObject
import app.log.Logger

internal data class ChannelChangeLogsResult(
    val updatedChannels: List<GroupChannel>,
    val updatedChannelUrls: List<String>,
    val deletedChannelUrls: List<String>,
    val hasMore: Boolean,
    val token: String?
) {
    companion object {
        fun create(channelManager: ChannelManager, jsonObject: JsonObject, keepInMem: Boolean): ChannelChangeLogsResult {
            Logger.debug("ChannelChangeLogsResult::newInstance(keepInMem=$keepInMem): $jsonObject")
            val ts = jsonObject.getLongOrNull("ts")
            val updatedJsonList = jsonObject.getObjectListOrDefault("updated", emptyList())
            // The response-level ts is copied into each updated channel object before upsert, so
            // every stored channel carries it.
            ts?.let { v ->
                updatedJsonList.forEach {
                    it.addProperty("ts", v)
                }
            }

            var updatedChannelUrls = emptyList<String>()
            val updatedChannels: List<GroupChannel>
            try {
                // keepInMem picks MEMORY_AND_DB storage instead of DB only.
                updatedChannelUrls = channelManager.upsertChannelsFromJson(
                    updatedJsonList,
                    if (keepInMem) ChannelUpsertType.MEMORY_AND_DB else ChannelUpsertType.DB
                )
                // Only URLs whose cached channel is found and is a GroupChannel survive, so
                // updatedChannels can be shorter than updatedChannelUrls.
                updatedChannels = updatedChannelUrls
                    .mapNotNull {
                        channelManager.cacheManager.getChannelFromCache(it, false)
                    }
                    .filterIsInstance<GroupChannel>()
            } catch (e: SendbirdException) {
                throw e
            }

            val deletedChannelUrls = jsonObject.getStringListOrDefault("deleted", emptyList())
            channelManager.cacheManager.deleteChannels(deletedChannelUrls)

            // A missing has_more reads as false and a missing next as a null token;
            // ChannelChangeLogsSync stops paging on a null or empty token.
            val hasMore = jsonObject.getBooleanOrDefault("has_more", false)
            val token = jsonObject.getStringOrNull("next")

            return ChannelChangeLogsResult(updatedChannels, updatedChannelUrls, deletedChannelUrls, hasMore, token)
        }
    }
}
