/*
 * Declares the operations of a message cache that is kept both in memory and in a database. It
 * covers loading, clearing and vacuuming the store, reading, querying and upserting channel
 * messages, and finding pending, failed and auto-resend messages. Messages can be deleted by
 * channel, id, sending status or timestamp. Thread-info, reaction, poll, vote and status updates
 * are applied to cached messages. Lookups take either a channel URL or a channel object, and
 * several mutators return the changed message, a count or a success flag.
 */
package app.datasource

import app.config.MessageListParams
import app.groupchannel.BaseChannel
import app.message.BaseMessage
import app.message.ReactionEvent
import app.message.ThreadInfoUpdateEvent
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

    fun getPendingMessage(channelUrl: String, requestId: String): BaseMessage?

    fun getMessage(
        channelUrl: String,
        messageId: Long
    ): BaseMessage?

    fun updateThreadInfo(
        channelUrl: String,
        event: ThreadInfoUpdateEvent
    ): BaseMessage?

    fun cancelMessage(message: BaseMessage)

    /**
     * sendingStatus is nullable here and in countMatching, so implementations must accept a null
     * filter. The result pairs an Int with a Long rather than a single count.
     */
    fun deleteMessagesOfChannels(
        channelUrls: List<String>,
        sendingStatus: SendingStatus?
    ): Pair<Int, Long>

    /**
     * The first value tells whether the database was written.
     */
    fun upsertMessages(
        channel: BaseChannel,
        messages: List<BaseMessage>
    ): Pair<Boolean, List<UpsertResult>>

    fun loadFailedMessages(channel: BaseChannel): List<BaseMessage>

    fun getPendingMessages(channel: BaseChannel): List<BaseMessage>

    fun convertAll(
        autoResendMessages: List<BaseMessage>
    ): List<UpsertResult>

    fun queryMessages(
        ts: Long,
        channel: BaseChannel,
        params: MessageListParams
    ): List<BaseMessage>

    fun loadAutoResendRegisteredMessages(): List<BaseMessage>

    fun updateMessageStatus(
        channelUrl: String,
        timestampMillis: Long,
        messageStatus: MessageStatus
    ): Boolean

    fun deleteMessages(channelUrl: String, messageIds: List<Long>): Int

    fun countMatching(
        channelUrl: String,
        sendingStatus: SendingStatus?
    ): Int

    fun deleteAllBefore(
        channelUrl: String,
        timestamp: Long
    ): Int

    fun updatePolls(
        channelUrl: String,
        polls: List<Poll>
    )

    fun updatePollVote(
        channelUrl: String,
        pollVoteEvent: PollVoteEvent
    )

    fun updateReaction(
        channelUrl: String,
        event: ReactionEvent
    ): BaseMessage?

    fun updatePoll(channelUrl: String, pollUpdateEvent: PollUpdateEvent)
}
