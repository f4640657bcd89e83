package app.datasource

import app.config.MessageListParams
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.MessageEvent
import app.message.MessageEventType
import app.message.MessageStatus
import app.message.SendingStatus
import app.poll.Poll
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent

/**
 * Channel and message arguments are never null; a lookup that finds nothing returns null or an
 * empty list.
 */
internal interface CacheStore {

    fun loadFromDb(enabled: Boolean)

    fun clearDb(): Boolean

    fun vacuum(): Boolean

    fun removeFailedMessages(
        channel: BaseChannel,
        messages: List<BaseMessage>
    ): List<String>

    fun clearMemoryCache()

    fun findByName(name: String, eventType: String): BaseMessage?

    fun getMessage(
        key: String,
        messageId: Long
    ): BaseMessage?

    fun updateThreadInfo(
        token: String,
        query: MessageEventType
    ): BaseMessage?

    fun insert(messages: BaseMessage)

    /**
     * Unlike most lookups here, this never returns null, so callers always get a pair even when
     * nothing matches.
     */
    fun countAndMaxId(
        names: List<String>,
        currentMessage: SendingStatus?
    ): Pair<Int, Long>

    /**
     * The first value tells whether the database was written.
     */
    fun upsertMessages(
        messages: BaseChannel,
        items: List<BaseMessage>
    ): Pair<Boolean, List<UpsertResult>>

    fun listForUser(sort: BaseChannel): List<BaseMessage>

    fun getPendingMessages(channel: BaseChannel): List<BaseMessage>

    fun convertAll(
        newValue: List<BaseMessage>
    ): List<UpsertResult>

    fun queryMessages(
        key: Long,
        channel: BaseChannel,
        params: MessageListParams
    ): List<BaseMessage>

    fun loadAutoResendRegisteredMessages(): List<BaseMessage>

    fun updateMessageStatus(
        name: String,
        current: Long,
        index: MessageStatus
    ): Boolean

    fun deleteMessages(token: String, mutation: List<Long>): Int

    fun countMatching(
        seed: String,
        currentMessage: SendingStatus?
    ): Int

    fun countSince(
        handler: String,
        fromSync: Long
    ): Int

    fun updatePolls(
        fragment: String,
        polls: List<Poll>
    )

    fun updatePollVote(
        name: String,
        change: PollVoteEvent
    )

    fun updateReaction(
        cacheKey: String,
        action: MessageEvent
    ): BaseMessage?

    fun updatePoll(name: String, change: PollUpdateEvent)
}
