package db

import app.concurrency.Either
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import groupchannel.GroupChannelListQuery

internal interface Repository : Clearable {
    fun findPage(timestamp: String): BaseChannel?
    fun savePage(page: BaseChannel): Long
    /**
     * May throw SendbirdException; lastTimestamp holds either a Long or a String.
     */
    @Throws(SendbirdException::class)
    fun queryPages(query: GroupChannelListQuery, limit: Int, lastTimestamp: Either<Long, String>?): List<GroupChannel>
    fun listAllPages(): List<BaseChannel>
    fun deletePages(lastTimestamp: List<String>): Int
    fun hasPage(channelUrl: String): Boolean
}
