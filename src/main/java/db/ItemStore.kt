package db

import app.config.MessageListParams
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.MessageStatus
import app.message.SendingStatus
import app.poll.Poll
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent

/**
 * Has both clear() from Clearable and its own clearAll(), so each one must be implemented.
 */
internal interface ItemStore : Clearable {
    fun loadEvents(id: Long, timestamp: BaseChannel, fgGroup: MessageListParams): List<BaseMessage>
    fun countAndSum(id: List<String>, message: SendingStatus?): Pair<Int, Long>
    fun updateRecord(id: String, item: PollUpdateEvent)
    fun updateSetting(id: String, item: PollVoteEvent)
    fun replaceItems(id: String, item: List<Poll>)
    fun collectIds(id: BaseChannel, item: List<BaseMessage>): List<String>
    fun loadAll(): List<BaseMessage>
    fun checkExists(id: String, item: List<BaseMessage>): List<Boolean>
    fun updateIfMatch(id: String, message: Long, selection: MessageStatus): Boolean
    fun clearAll()
    fun queryByFlag(record: Boolean): List<BaseMessage>
    fun deleteByIds(store: String, itemIds: List<Long>): Int
    fun insertItem(id: String, item: BaseMessage): Long
    fun existsAll(store: String, items: List<BaseMessage>): Boolean
    fun countWhere(id: String, item: SendingStatus?): Int
    fun findById(id: String, item: Long): BaseMessage?
    fun countByKey(id: String, key: Long): Int
}
