/*
 * Declares internal channel persistence: lookup, existence check and upsert by channel URL, bulk
 * fetch and deletion, and GroupChannel loading from a list query with a limit and an optional
 * Either-typed lastTimestamp.
 */
package db

import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import groupchannel.GroupChannelListQuery

internal interface Repository : Clearable {
    fun getChannel(channelUrl: String): BaseChannel?
    fun upsertChannel(channel: BaseChannel): Long
    /**
     * May throw SendbirdException; lastTimestamp holds either a Long or a String.
     */
    @Throws(SendbirdException::class)
    fun loadChannels(query: GroupChannelListQuery, limit: Int, lastTimestamp: Either<Long, String>?): List<GroupChannel>
    fun fetchAllChannels(): List<BaseChannel>
    fun deleteChannels(channelUrls: List<String>): Int
    fun hasChannel(channelUrl: String): Boolean
}
