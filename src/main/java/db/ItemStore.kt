/*
 * Declares an internal message store. Most operations key on a channelUrl string, but loadMessages
 * and deleteFailedMessages take a BaseChannel object, and loadAllFailedMessages and
 * deleteInvalidAndLoadAllPendingMessages span every channel. Besides single and bulk message
 * writes, lookups by ID and counts by SendingStatus, it updates stored polls from whole Poll lists
 * or from update and vote events. It can also set one MessageStatus on a channel's messages before
 * a timestamp.
 */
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
 * Has both clear() from Clearable and its own vacuum(), so each one must be implemented.
 */
internal interface ItemStore : Clearable {
    fun loadMessages(timestamp: Long, channel: BaseChannel, params: MessageListParams): List<BaseMessage>
    fun deleteAll(channelUrls: List<String>, sendingStatus: SendingStatus?): Pair<Int, Long>
    fun updatePoll(channelUrl: String, event: PollUpdateEvent)
    fun updatePollVote(channelUrl: String, event: PollVoteEvent)
    fun updatePolls(channelUrl: String, polls: List<Poll>)
    fun deleteFailedMessages(channel: BaseChannel, messages: List<BaseMessage>): List<String>
    fun loadAllFailedMessages(): List<BaseMessage>
    fun deleteLocalMessages(channelUrl: String, messages: List<BaseMessage>): List<Boolean>
    fun updateAllNotificationStatusBefore(channelUrl: String, timestamp: Long, status: MessageStatus): Boolean
    fun vacuum()
    fun deleteInvalidAndLoadAllPendingMessages(autoResendEnabled: Boolean): List<BaseMessage>
    fun deleteByIds(channelUrl: String, messageIds: List<Long>): Int
    fun insertItem(channelUrl: String, message: BaseMessage): Long
    fun upsertAll(channelUrl: String, messages: List<BaseMessage>): Boolean
    fun countWhere(channelUrl: String, sendingStatus: SendingStatus?): Int
    fun findById(channelUrl: String, messageId: Long): BaseMessage?
    fun deleteAllBefore(channelUrl: String, timestamp: Long): Int
}
