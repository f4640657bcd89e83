package app.datasource

import app.config.MessageListParams
import app.datasource.UpsertResult.UpsertType.FAILED_TO_PENDING
import app.datasource.UpsertResult.UpsertType.FAILED_TO_SUCCEEDED
import app.datasource.UpsertResult.UpsertType.NOTHING
import app.datasource.UpsertResult.UpsertType.PENDING_CREATED
import app.datasource.UpsertResult.UpsertType.PENDING_TO_FAILED
import app.datasource.UpsertResult.UpsertType.PENDING_TO_SUCCEEDED
import db.ItemStore
import app.groupchannel.BaseChannel
import app.log.Logger
import app.message.BaseMessage
import app.message.ReactionEvent
import app.message.ThreadInfoUpdateEvent
import app.message.MessageStatus
import app.message.SendingStatus
import app.poll.Poll
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent
import app.sdk.AppContext
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Keeps pending and failed outgoing messages in per-channel memory maps and forwards all other
 * message reads and writes to ItemStore through the base class's job helpers. The two maps are
 * filled from the database by loadFromDb and changed by updateMemoryCache, cancelMessage,
 * removeFailedMessages and the clear methods, all under lock.
 */
internal class DbMessageDataSource(private val context: AppContext, private val db: CacheDatabase) :
    BaseDataSource<ItemStore>(context, db), CacheStore {

    /**
     * Failed messages grouped by channelUrl; only messages whose sendingStatus is FAILED are added
     * here.
     */
    private val failedMessages: MutableMap<String, MutableList<BaseMessage>> = mutableMapOf()
    /**
     * Guards both memory maps; the helper methods that touch the maps don't take it themselves, so
     * their callers in this class lock first.
     */
    private val lock = ReentrantLock()
    /**
     * Pending messages grouped by channelUrl; only messages whose sendingStatus is PENDING are
     * added here.
     */
    private val pendingMessages: MutableMap<String, MutableList<BaseMessage>> = mutableMapOf()

    // Loads the stored pending and failed messages into the memory cache.
    private class LocalMessageLoader(
        private val autoResendEnabled: Boolean,
        private val owner: DbMessageDataSource) :
        DbJob<ItemStore, Void?> {

        // Run by loadFromDb through addDbJobInline; returns null because the loaded messages go
        // into the owner's maps rather than into the job result.
        override fun invoke(dao: ItemStore): Void? {
            loadLocalMessages(dao)
            return null
        }

        private fun loadLocalMessages(dao: ItemStore) {
            // The auto-resend flag is passed straight to the DAO; the returned messages are
            // appended to the owner's pending map under their channelUrl.
            val pendingMessages = dao.deleteInvalidAndLoadAllPendingMessages(autoResendEnabled)
            for (message in pendingMessages) {
                // The lock is taken once per message, so readers on other threads can see a partly
                // loaded map until both loops finish.
                owner.lock.withLock {
                    owner.pendingMessages.getOrPut(message.channelUrl) {
                        mutableListOf()
                    }.add(message)
                }
            }
            // Failed messages are loaded after all pending ones and go into the separate failed
            // map.
            val failedMessages = dao.loadAllFailedMessages()
            for (message in failedMessages) {
                owner.lock.withLock {
                    owner.failedMessages.getOrPut(message.channelUrl) {
                        mutableListOf()
                    }.add(message)
                }
            }
            Logger.debug("load all local messages finished()")
        }
    }

    override val dao: ItemStore?
        get() = db.metaDao

    override fun loadFromDb(autoResendEnabled: Boolean) {
        Logger.debug(">> MessageDataSource::loadAllLocalMessages() autoResendEnabled=$autoResendEnabled")
        addDbJobInline(null, LocalMessageLoader(autoResendEnabled, this))
    }

    override fun clearDb(): Boolean {
        Logger.debug(">> MessageDataSource::clearDb()")
        // Wipes only the stored data; the memory maps are left as they are and are emptied by
        // clearMemoryCache.
        return addDbJobForced(true, true) { dao ->
            dao.clear()
            true
        }
    }

    /**
     * Returns an empty list while the database is closed, even if the memory map still holds
     * entries for the channel.
     */
    override fun loadFailedMessages(channel: BaseChannel): List<BaseMessage> {
        Logger.debug(">> MessageDataSource::loadFailedMessages() channel: ${channel.url}")
        if (isDbClosed()) {
            return listOf()
        }
        lock.withLock {
            // toList gives the caller a snapshot, so later changes to the cache don't show up in
            // the returned list.
            return failedMessages[channel.url]?.toList() ?: listOf()
        }
    }

    /**
     * Unlike loadFailedMessages, this doesn't check whether the database is closed.
     */
    override fun getPendingMessages(channel: BaseChannel): List<BaseMessage> {
        lock.withLock {
            return pendingMessages[channel.url]?.toList() ?: listOf()
        }
    }

    fun isDbClosed(): Boolean {
        return context.isDbClosed()
    }

    /**
     * The memory maps are cleared before the database job runs, so the pending and failed entries
     * of these channels go from memory whatever sendingStatus is passed.
     */
    override fun deleteMessagesOfChannels(channelUrls: List<String>, sendingStatus: SendingStatus?): Pair<Int, Long> {
        Logger.debug(">> MessageDataSource::deleteMessagesOfChannels(): ${channelUrls.size}, sendingStatus: $sendingStatus")
        clearMemoryCache(channelUrls)
        return addDbJobForced(
            0 to 0L,
            false
        ) { dao -> dao.deleteAll(channelUrls, sendingStatus) }
    }

    fun clearMemoryCache(channelUrls: List<String>) {
        Logger.debug(">> MessageDataSource::clearMemoryCache(), channels: ${channelUrls.size}")
        lock.withLock {
            for (url in channelUrls) {
                pendingMessages.remove(url)
                failedMessages.remove(url)
            }
        }
    }

    /**
     * The database write happens only when the channel needs sync and the database is open, but
     * the memory maps are updated for every message; the pair holds the write result and the
     * status changes found.
     */
    override fun upsertMessages(channel: BaseChannel, messages: List<BaseMessage>): Pair<Boolean, List<UpsertResult>> {
        Logger.debug(
            ">> MessageDataSource::upsertMessages(), isMessageCacheSupported: ${channel.isSyncRequired()}"
        )
        val dbResult = upsertDbCache(channel, messages)
        val updateResult = filterChangedMessages(messages)
        return dbResult to updateResult
    }

    /**
     * Removes only the first message whose requestId matches; for example, with requestIds a, b, a
     * and "a" given, only index 0 is removed.
     */
    fun removeMessageById(messages: MutableList<BaseMessage>, requestId: String): BaseMessage? {
        for (idx in messages.indices) {
            if (messages[idx].requestId == requestId) {
                return messages.removeAt(idx)
            }
        }
        return null
    }

    /**
     * Flattens the pending lists of all channels into one new list; failed messages are not
     * included.
     */
    override fun loadAutoResendRegisteredMessages(): List<BaseMessage> {
        Logger.debug(">> MessageDataSource::loadAllPendingMessages()")
        if (isDbClosed()) {
            return listOf()
        }
        lock.withLock {
            return pendingMessages.values.flatten()
        }
    }

    /**
     * The DAO result is converted with toInt before it is returned.
     */
    override fun deleteAllBefore(channelUrl: String, timestamp: Long): Int {
        Logger.debug(">> MessageDataSource::deleteAllBefore(), messageOffset = $timestamp")
        val response = addDbJobForced(0, false) { dao -> dao.deleteAllBefore(channelUrl, timestamp) }
        return response.toInt()
    }

    /**
     * Messages in any other status, such as SUCCEEDED, are not cached, so a message that succeeds
     * leaves the memory maps.
     */
    fun addToMemoryCache(message: BaseMessage) {
        when (message.sendingStatus) {
            SendingStatus.PENDING -> pendingMessages.getOrPut(message.channelUrl) { mutableListOf() }.add(message)
            SendingStatus.FAILED -> failedMessages.getOrPut(message.channelUrl) { mutableListOf() }.add(message)
            else -> {}
        }
    }

    /**
     * Searches the pending list first and falls back to the failed list when the pending list is
     * missing or has no match, so a message sits in at most one of the two after
     * updateMemoryCache.
     */
    fun removeFromMemoryCache(message: BaseMessage): BaseMessage? {
        return pendingMessages[message.channelUrl]?.let{ removeMessageById(it, message.requestId) } ?:
            removeFailedFromMemory(message)
    }

    fun removeFailedFromMemory(message: BaseMessage): BaseMessage? {
        return failedMessages[message.channelUrl]?.let{
            removeMessageById(it, message.requestId)
        }
    }

    /**
     * Maps the cached status and the new status to a transition type. For example, cached PENDING
     * and new SUCCEEDED gives PENDING_TO_SUCCEEDED, while cached FAILED and new FAILED gives
     * NOTHING.
     */
    private fun getResult(cached: BaseMessage?, message: BaseMessage): UpsertResult {
        val action = if (cached != null) {
            when (cached.sendingStatus) {
                SendingStatus.PENDING -> when (message.sendingStatus) {
                    SendingStatus.FAILED -> PENDING_TO_FAILED
                    SendingStatus.SUCCEEDED -> PENDING_TO_SUCCEEDED
                    else -> NOTHING
                }
                SendingStatus.FAILED -> when (message.sendingStatus) {
                    SendingStatus.PENDING -> FAILED_TO_PENDING
                    SendingStatus.SUCCEEDED -> FAILED_TO_SUCCEEDED
                    else -> NOTHING
                }
                else -> NOTHING
            }
        } else {
            // With no cached copy, only a new PENDING message counts as a change; a new FAILED
            // message gives NOTHING but is still added to the failed map by addToMemoryCache.
            when (message.sendingStatus) {
                SendingStatus.PENDING -> PENDING_CREATED
                else -> NOTHING
            }
        }
        return UpsertResult(cached, message, action)
    }

    /**
     * Each message replaces any cached message with the same requestId: the old copy is removed,
     * the new one is added by status, and the pair is turned into an UpsertResult.
     */
    fun updateMemoryCache(messages: List<BaseMessage>): List<UpsertResult> {
        Logger.debug(">> MessageDataSource::updateMemoryCache messages size: ${messages.size}")
        lock.withLock {
            return messages.map{ msg ->
                val cached = removeFromMemoryCache(msg)
                addToMemoryCache(msg)
                getResult(cached, msg)
            }
        }
    }

    fun filterChangedMessages(
        messages: List<BaseMessage>,
        isMessageCacheSupported: Boolean = true,
        pendingChanges: List<UpsertResult>? = null
    ): List<UpsertResult> {
        // Drops NOTHING results so callers only receive real status transitions.
        return updateMemoryCache(messages).filter { it.type != NOTHING }
    }

    fun upsertDbCache(channel: BaseChannel, items: List<BaseMessage>): Boolean {
        Logger.debug(">> MessageDataSource::upsertDbCache(), isMessageCacheSupported: ${channel.isSyncRequired()}")
        if (isDbClosed()) {
            return false
        }
        // When isSyncRequired is false, nothing is written and false is returned.
        return if (channel.isSyncRequired()) {
            addDbJobInline(
                false,
                DbJob<ItemStore, Boolean> { dao -> dao.upsertAll(channel.url, items) }
            )
        } else {
            false
        }
    }

    /**
     * The database rows are deleted before the memory entries. The result lists the requestIds
     * that were actually found in the failed map; messages not cached there are left out.
     */
    override fun removeFailedMessages(channel: BaseChannel, failedMessages: List<BaseMessage>): List<String> {
        Logger.debug(">> MessageDataSource::removeFailedMessages() channel: ${channel.url}, failed messages size: ${failedMessages.size}")
        addDbJobForced(
            listOf(),
            false
        ) { dao -> dao.deleteFailedMessages(channel, failedMessages) }
        lock.withLock {
            // Here failedMessages is the parameter, which hides the field; removeFailedFromMemory
            // reaches the field.
            return failedMessages.mapNotNull{ msg ->
                removeFailedFromMemory(msg)?.requestId
            }
        }
    }

    override fun updatePoll(channelUrl: String, pollUpdateEvent: PollUpdateEvent) {
        Logger.debug(">> MessageDataSource::updatePollUpdateEventToMessage(). channelUrl: $channelUrl, pollUpdateEvent: $pollUpdateEvent")
        addDbJobInline(
            null,
            DbJob<ItemStore, Unit?> { dao -> dao.updatePoll(channelUrl, pollUpdateEvent) }
        )
    }

    override fun updatePollVote(channelUrl: String, pollVoteEvent: PollVoteEvent) {
        Logger.debug(">> MessageDataSource::updatePollVoteEventToMessage(). channelUrl: $channelUrl, pollVoteEvent: $pollVoteEvent")
        addDbJobInline(null, DbJob<ItemStore, Unit?> { dao -> dao.updatePollVote(channelUrl, pollVoteEvent) })
    }

    /**
     * Empties both maps for all channels; the stored rows are kept.
     */
    override fun clearMemoryCache() {
        Logger.debug(">> MessageDataSource::clearMemoryCache()")
        lock.withLock {
            failedMessages.clear()
            pendingMessages.clear()
        }
    }

    override fun getMessage(channelUrl: String, messageId: Long): BaseMessage? {
        Logger.debug(">> MessageDataSource::BaseMessage(), channelUrl: $channelUrl, messageId = $messageId")
        return addDbJobInline(null, DbJob { dao -> dao.findById(channelUrl, messageId) })
    }

    override fun updatePolls(channelUrl: String, polls: List<Poll>) {
        Logger.debug(">> MessageDataSource::updatePollToMessage(). channelUrl: $channelUrl, polls: $polls")
        addDbJobInline(null, DbJob<ItemStore, Unit?> { dao -> dao.updatePolls(channelUrl, polls) })
    }

    override fun vacuum(): Boolean {
        return addDbJobForced(false, false, ::vacuumDatabase)
    }

    /**
     * The message is written back and returned only when applyReaction returns true; a missing
     * message or an unchanged one gives null.
     */
    override fun updateReaction(channelUrl: String, event: ReactionEvent): BaseMessage? {
        Logger.debug(">> MessageDataSource::updateReaction()")
        return addDbJobInline(null, DbJob<ItemStore, BaseMessage?> { dao ->
            dao.findById(channelUrl, event.messageId)
                ?.takeIf { it.applyReaction(event) }
                ?.also { dao.insertItem(channelUrl, it) }
        })
    }

    /**
     * Deletes the stored copy first, then drops the message from whichever memory map holds its
     * requestId.
     */
    override fun cancelMessage(message: BaseMessage) {
        Logger.debug(">> MessageDataSource::cancelMessage(), requestId = ${message.requestId}")
        addDbJobForced(
            listOf(),
            false
        ) { dao -> dao.deleteLocalMessages(message.channelUrl, listOf(message)) }
        lock.withLock {
            removeFromMemoryCache(message)
        }
    }

    /**
     * Deletes by message id within one channel and returns the DAO count as an Int.
     */
    override fun deleteMessages(channelUrl: String, messageIds: List<Long>): Int {
        Logger.debug(">> MessageDataSource::deleteAllByIds(). ids: ${messageIds.size}")
        val response = addDbJobForced(0, false) { dao -> dao.deleteByIds(channelUrl, messageIds) }
        return response.toInt()
    }

    /**
     * The count is logged as an Int and then returned.
     */
    override fun countMatching(channelUrl: String, sendingStatus: SendingStatus?): Int {
        val countResponse = addDbJobInline(
            0,
            DbJob { dao -> dao.countWhere(channelUrl, sendingStatus) }
        )
        val count = countResponse.toInt()
        Logger.debug(
            ">> MessageDataSource::getMessageCount(). channelUrl: $channelUrl, sendingStatus: $sendingStatus, count: $count"
        )
        return countResponse
    }

    override fun updateMessageStatus(channelUrl: String, timestampMillis: Long, messageStatus: MessageStatus): Boolean {
        Logger.debug(
            ">> MessageDataSource::updateAllNotificationMessageStatusBefore(), channelUrl=$channelUrl, timestamp = $timestampMillis"
        )
        return addDbJobInline(
            false,
            DbJob { dao -> dao.updateAllNotificationStatusBefore(channelUrl, timestampMillis, messageStatus) }
        )
    }

    /**
     * Any Throwable from vacuum is logged and turned into false, so vacuum never throws to its
     * caller.
     */
    private fun vacuumDatabase(dao: ItemStore): Boolean {
        return try {
            dao.vacuum()
            true
        } catch (e: Throwable) {
            Logger.error(e)
            false
        }
    }

    /**
     * Works like updateReaction: the message is stored again and returned only when
     * applyThreadInfo reports a change.
     */
    override fun updateThreadInfo(channelUrl: String, event: ThreadInfoUpdateEvent): BaseMessage? {
        Logger.debug(">> MessageDataSource::updateThreadInfo()")
        return addDbJobInline(null, DbJob<ItemStore, BaseMessage?> { dao ->
            dao.findById(channelUrl, event.messageId)
                ?.takeIf { it.applyThreadInfo(event) }
                ?.also { dao.insertItem(channelUrl, it) }
        })
    }

    override fun getPendingMessage(channelUrl: String, requestId: String): BaseMessage? {
        Logger.debug(">> MessageDataSource::getPendingMessage(). channelUrl: $channelUrl, requestId: $requestId")
        lock.withLock {
            // Looks up without removing, unlike removeFromMemoryCache.
            return pendingMessages[channelUrl]?.firstOrNull { it.requestId == requestId }
        }
    }

    /**
     * The DAO is given the timestamp, channel and params directly; the memory maps are not
     * consulted.
     */
    override fun queryMessages(ts: Long, channel: BaseChannel, params: MessageListParams): List<BaseMessage> {
        Logger.debug(
            ">> MessageDataSource::loadMessages(). ts: $ts, channel: ${channel.url}, params: $params"
        )
        return addDbJobInline(
            listOf(),
            DbJob { dao -> dao.loadMessages(ts, channel, params) }
        )
    }

    /**
     * Turns messages that were waiting for auto-resend into failed copies that won't be resent.
     * The copies are stored by channel, and then the memory maps are updated, so a message cached
     * as pending yields PENDING_TO_FAILED.
     */
    override fun convertAll(autoResendMessages: List<BaseMessage>): List<UpsertResult> {
        Logger.debug(">> messages size: ${autoResendMessages.size}")
        // This local name hides the failedMessages field; messages for which copyMessage returns
        // null are dropped.
        val failedMessages = autoResendMessages
            .mapNotNull { msg ->
                BaseMessage.copyMessage(msg)?.apply {
                    sendingStatus = SendingStatus.FAILED
                    setAutoResendable(false)
                }
            }
        // Grouping lets the database be written with one upsertAll per channel; for example, three
        // messages in two channels give two calls.
        val messagesPerChannel = failedMessages.groupBy { it.channelUrl }
        addDbJobForced(true, false) { dao ->
            for ((channelUrl, messages) in messagesPerChannel) {
                dao.upsertAll(channelUrl, messages)
            }
        }
        // Unlike filterChangedMessages, NOTHING results are kept, so the result has one entry per
        // copied message.
        return updateMemoryCache(failedMessages)
    }
}
