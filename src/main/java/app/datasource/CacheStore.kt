package app.datasource

import app.config.MessageListParams
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.MessageEvent
import app.message.MessageEventType
import app.message.MessageStatus
import app.message.SendingStatus
import poll.Poll
import poll.PollUpdateEvent
import poll.PollVoteEvent

/**
 * Nearly every argument, list and list entry is nullable, so implementations must accept null as
 * well as empty input.
 */
interface CacheStore {

    fun setCachingEnabled(enabled: Boolean)

    fun isOpen(): Boolean

    fun hasData(): Boolean

    fun getKeys(
        channel: BaseChannel?,
        messages: List<BaseMessage?>?
    ): List<String?>?

    fun clearAll()

    fun findByName(name: String?, eventType: MessageEventType?): BaseMessage?

    fun findById(
        key: String?,
        messageId: Long
    ): BaseMessage?

    fun findByQuery(
        token: String?,
        query: String?
    ): BaseMessage?

    fun insert(messages: BaseMessage?)

    /**
     * Unlike most lookups here, this never returns null, so callers always get a pair even when
     * nothing matches.
     */
    fun countAndMaxId(
        names: List<String?>?,
        currentMessage: SendingStatus?
    ): Pair<Int, Long>

    /**
     * Both the pair and its list may be null, so callers check both levels before reading items.
     */
    fun syncItems(
        messages: BaseChannel?,
        items: List<BaseMessage?>?
    ): Pair<Boolean, List<UpsertResult>?>?

    fun listForUser(sort: BaseChannel?): List<BaseMessage?>?

    fun convertAll(
        newValue: List<BaseMessage?>?
    ): List<UpsertResult?>?

    fun listSince(
        key: Long,
        channel: BaseChannel?,
        params: MessageListParams?
    ): List<BaseMessage?>?

    fun listAll(): List<BaseMessage?>?

    fun isStale(
        name: String?,
        current: Long,
        index: MessageStatus?
    ): Boolean

    fun deleteByIds(token: String?, mutation: List<Long?>?): Int

    fun countMatching(
        seed: String?,
        currentMessage: SendingStatus?
    ): Int

    fun countSince(
        handler: String?,
        fromSync: Long
    ): Int

    fun saveBatch(
        fragment: String?,
        polls: List<Poll?>?
    )

    fun updateEntry(
        name: String?,
        change: PollVoteEvent?
    )

    fun findByFilter(
        cacheKey: String?,
        action: MessageEvent?
    ): BaseMessage?

    fun saveEntry(name: String?, change: PollUpdateEvent?)
}
