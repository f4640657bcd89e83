/*
 * Stores chat messages in one SQLite table, keyed by channel URL plus message and request ids, and
 * reads them back for paging, counting and resending. Each message is flattened by toContentValues
 * into filterable columns plus a serialized blob, and readMessage rebuilds it from that blob
 * alone. Writes go through insertItem, which first deletes any not-yet-succeeded row with the same
 * request id, then inserts, and falls back to a timestamp-guarded update when the insert hits a
 * constraint. Reads start from buildBaseQuery, are narrowed by applyFilters and created_at bounds,
 * and run through queryMessages on the reader connection, while multi-row changes run in
 * inTransaction on the writer.
 */
package app.message.send

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import app.config.MessageListParams
import app.datasource.GroupChannelValuesMapper
import app.datasource.SyncedRangeFilter
import app.datasource.inTransaction
import app.datasource.RETENTION_MILLIS
import app.groupchannel.BaseChannel
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.groupchannel.MessageType
import app.groupchannel.withChannelType
import app.log.LogCategory
import app.log.Logger
import app.message.AdminMessage
import app.message.BaseMessage
import app.message.FileMessage
import app.message.MessageStatus
import app.message.MultipleFilesMessage
import app.message.ReplyType
import app.message.SendingStatus
import app.message.SingleFileMessage
import app.message.UserMessage
import app.poll.Poll
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent
import app.schema.MessageColumns
import db.DatabaseTable
import db.ItemStore

/**
 * Queries read through the reader connection, while deletes, inserts, updates and VACUUM go
 * through the writer, which is also the connection every inTransaction block wraps.
 */
internal class MessageDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) : DatabaseTable<BaseMessage>(writer, reader), ItemStore {

    /**
     * Every query built here is tied to one sending status. A null channelUrl leaves out the
     * channel condition, so the query spans all channels, which is how the pending and failed
     * loaders gather messages from every channel.
     */
    private fun buildBaseQuery(channelUrl: String?, sendingStatus: SendingStatus): SQLiteQueryBuilder {
        val builder = SQLiteQueryBuilder()
        builder.tables = "sendbird_message_table"

        builder.appendWhere("sending_status = ")
        builder.appendWhereEscapeString(sendingStatus.value)

        if (channelUrl != null) {
            builder.appendWhere(" AND ")
            builder.appendWhere("channel_url = ")
            builder.appendWhereEscapeString(channelUrl)
        }

        return builder
    }

    /**
     * Each filter is appended with a leading AND, so this must run after buildBaseQuery has
     * already opened the WHERE clause.
     */
    private fun applyFilters(params: MessageListParams, builder: SQLiteQueryBuilder): SQLiteQueryBuilder {
        // MessageType
        val messageType = params.messageType
        // MessageType.ALL adds no condition; any other type keeps only rows whose message_type
        // matches.
        if (messageType !== MessageType.ALL) {
            builder.appendWhere(" AND ")
            builder.appendWhere("message_type = ")
            builder.appendWhereEscapeString(messageType.value)
        }

        // SenderUserId
        val senderUserIds = params.hintFilters
        // Only a non-null list narrows by sender. The list is rendered into the IN list by
        // toInClause, and the IS NOT NULL check keeps rows without a sender out of the match.
        if (senderUserIds != null) {
            builder.appendWhere(" AND ")
            builder.appendWhere("sender_user_id IS NOT NULL AND sender_user_id IN " + toInClause(senderUserIds))
        }

        // CustomTypes
        val customTypes = params.customTypes
        // An empty set or one containing "*" adds no condition, so "*" works as a wildcard even
        // when other custom types are listed beside it.
        if (!customTypes.isEmpty() && !customTypes.contains("*")) {
            builder.appendWhere(" AND ")
            builder.appendWhere("custom_type IS NOT NULL AND custom_type IN " + toInClause(customTypes.toList()))
        }

        // ReplyType
        when (params.replyType) {
            // parent_message_id <= 0 marks top-level messages, so NONE drops every reply.
            ReplyType.NONE -> {
                builder.appendWhere(" AND ")
                builder.appendWhere("parent_message_id <= 0")
            }
            // Keeps top-level messages and also replies that were flagged to show in the channel.
            // The parentheses keep the OR from escaping the AND chain built before it.
            ReplyType.ONLY_REPLY_TO_CHANNEL -> {
                builder.appendWhere(" AND ")
                builder.appendWhere("(")
                builder.appendWhere("parent_message_id <= 0")
                builder.appendWhere(" OR ")
                builder.appendWhere("is_reply_to_channel = 1")
                builder.appendWhere(")")
            }
            else -> {}
        }

        return builder
    }

    /**
     * Only SUCCEEDED rows of this channel are ever returned to loadMessages, so pending and failed
     * messages never appear in paged results.
     */
    private fun buildLoadQuery(channel: BaseChannel, params: MessageListParams): SQLiteQueryBuilder {
        return applyFilters(params, buildBaseQuery(channel.url, SendingStatus.SUCCEEDED))
    }

    fun toContentValues(message: BaseMessage): ContentValues {
        return ContentValues().apply {
            when (BaseMessage::class) {
                GroupChannel::class,
                FeedChannel::class,
                BaseChannel::class -> {
                    val channel = message as BaseChannel
                    channel.withChannelType(GroupChannelValuesMapper(this))
                    put("serialized_data", channel.serialize())
                    put("channel_type", channel.channelType.value)
                }
                // Fills the columns that queries filter and sort on, next to the full serialized
                // copy that readMessage deserializes.
                UserMessage::class,
                SingleFileMessage::class,
                MultipleFilesMessage::class,
                AdminMessage::class,
                BaseMessage::class -> {
                    put("channel_url", message.channelUrl)
                    put("channel_type", message.channelType.value)
                    put("message_id", message.messageId)
                    put("request_id", message.requestId)
                    put("created_at", message.createdAt)
                    put("updated_at", message.updatedAt)
                    put("sending_status", message.sendingStatus.value)
                    put("notification_message_status", message.notificationMessageStatus.value)
                    put("custom_type", message.customType)
                    // A message without a sender is stored with an empty sender_user_id instead of
                    // NULL.
                    put("sender_user_id", message.sender?.userId ?: "")

                    // MessageType
                    put("message_type", when (message) {
                        is UserMessage -> MessageType.USER.value
                        is FileMessage -> MessageType.FILE.value
                        is AdminMessage -> MessageType.ADMIN.value
                        else -> ""
                    })

                    put("parent_message_id", message.parentMessageId)

                    put("is_reply_to_channel", message.isReplyToChannel)

                    // Only user messages can carry a poll; every other message, and a user message
                    // without one, stores 0 as its poll id.
                    if (message is UserMessage) {
                        put("poll_id", message.poll?.id ?: 0L)
                    } else {
                        put("poll_id", 0)
                    }

                    put("serialized_data", message.serialize())
                    put("auto_resend_registered", message.autoResendRegistered)
                }
            }
        }
    }

    /**
     * The updated_at <= ? guard means a row is only overwritten by a version at least as recent.
     * For example, a stored row with updated_at 500 is replaced by a message with updatedAt 600,
     * but a message with updatedAt 400 changes nothing and the result is 0.
     */
    fun updateMessage(channelUrl: String, message: BaseMessage): Long {
        val table = "sendbird_message_table"
        val values = toContentValues(message)

        val whereClause = ("channel_url = ? AND "
                + "updated_at <= ? AND "
                + "message_id = ?")
        val whereArgs = arrayOf(channelUrl, message.updatedAt.toString(), message.messageId.toString())

        return update(table, values, whereClause, whereArgs).toLong()
    }

    /**
     * Only serialized_data is read, so the indexed columns written by toContentValues are never
     * used to rebuild a message.
     */
    fun readMessage(cursor: Cursor): BaseMessage? {
        val field = "serialized_data"
        val bytes = cursor.getBlob(cursor.getColumnIndexOrThrow(field))

        return when (BaseMessage::class) {
            GroupChannel::class,
            FeedChannel::class,
            BaseChannel::class -> {
                val channel = BaseChannel.deserialize(bytes)
                channel?.apply {
                    val oldest = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_oldest"))
                    if (oldest > 0) {
                        val latest = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_latest"))
                        val prevDone = cursor.getInt(cursor.getColumnIndexOrThrow("synced_range_prev_done")) == 1
                        withChannelType(SyncedRangeFilter(oldest, latest, prevDone))
                    }
                } as? BaseMessage
            }
            UserMessage::class,
            SingleFileMessage::class,
            AdminMessage::class,
            BaseMessage::class -> BaseMessage.deserialize(bytes)
            else -> null
        }
    }

    /**
     * The default limit of -1 falls outside 0..Int.MAX_VALUE and maps to null, meaning no LIMIT. A
     * limit of 0 is passed on as "0" and returns no rows.
     */
    private fun queryMessages(builder: SQLiteQueryBuilder, order: String? = null, limit: Int = -1): List<BaseMessage> {
        Logger.log(LogCategory.DB, "loadMessage(), query builder: $builder, order: $order, limit: $limit")

        val result = mutableListOf<BaseMessage>()

        val cursor = builder.query(reader,
                MessageColumns.projection(),
                null,
                null,
                null,
                null,
                order,
                when (limit) {
                    in (0..Int.MAX_VALUE) -> limit.toString()
                    else -> null
                })

        cursor?.use {
            // Positions a non-empty cursor on its first row; an empty cursor reports isAfterLast
            // and the loop body never runs.
            if (!cursor.isAfterLast) cursor.moveToFirst()
            while (!cursor.isAfterLast) {
                val message = readMessage(cursor)
                if (message != null) {
                    result.add(message)
                }
                cursor.moveToNext()
            }
        }

        Logger.log(LogCategory.DB, "++ total fetched message size=${result.size}")
        return result
    }

    /**
     * Selects this channel's succeeded messages created strictly before the timestamp whose
     * notification status differs from the given one, which is exactly the set that still needs
     * rewriting.
     */
    private fun queryMessagesBefore(channelUrl: String, timestamp: Long, messageStatus: MessageStatus): List<BaseMessage> {
        val builder = buildBaseQuery(channelUrl, SendingStatus.SUCCEEDED)
        builder.appendWhere(" AND ")
        builder.appendWhere("created_at < $timestamp")
        builder.appendWhere(" AND ")
        builder.appendWhere("notification_message_status != ")
        builder.appendWhereEscapeString(messageStatus.value)
        return queryMessages(builder)
    }

    /**
     * Only a message whose own status is FAILED is matched, and the row is found by request id,
     * since a failed send may have no server message id. The result is true when at least one row
     * was removed.
     */
    private fun deleteFailedMessageOf(channel: BaseChannel, message: BaseMessage): Boolean {
        Logger.log(LogCategory.DB, "deleteFailedMessage in channel: ${channel.url}, messageId: ${message.messageId}, requestId: ${message.requestId}")
        if (message.sendingStatus == SendingStatus.FAILED) {
            return delete("sendbird_message_table",
                    "channel_url = ? AND request_id = ? AND sending_status = ?",
                    arrayOf(channel.url, message.requestId, SendingStatus.FAILED.value)) >= 1
        } else {
            return false
        }
    }

    /**
     * With a status, each matching row's blob size is summed through the reader before the delete,
     * so the byte total is taken from rows that still exist. Without a status, every row of the
     * channel is deleted and the byte total is returned as 0.
     */
    private fun deleteAndCountBytes(channelUrl: String, sendingStatus: SendingStatus?): Pair<Int, Long> {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::deleteAll(), channelUrl=$channelUrl, sendingStatus: $sendingStatus")

        var deletedCount: Int
        var deletedBytes: Long = 0
        if (sendingStatus != null) {
            val whereClause = "channel_url = ? AND sending_status = ?"
            val whereArgs = arrayOf(channelUrl, sendingStatus.value)

            val cursor = buildBaseQuery(channelUrl, sendingStatus).query(reader, MessageColumns.projection(), null, null, null, null, null)
            cursor?.use {
                if (!cursor.isAfterLast) cursor.moveToFirst()
                while (!cursor.isAfterLast) {
                    val bytes = cursor.getBlob(cursor.getColumnIndexOrThrow("serialized_data"))
                    deletedBytes += bytes.size
                    cursor.moveToNext()
                }
            }

            deletedCount = delete("sendbird_message_table", whereClause, whereArgs)

        } else {
            val whereClause = "channel_url = ?"
            val whereArgs = arrayOf(channelUrl)

            deletedCount = delete("sendbird_message_table", whereClause, whereArgs)
        }

        return Pair(deletedCount, deletedBytes)
    }

    /**
     * Despite its name this deletes: it removes every row of the channel with the same request id
     * that is not SUCCEEDED, and reports whether any row was removed.
     */
    private fun existsPendingRequest(channelUrl: String, message: BaseMessage): Boolean {
        return delete("sendbird_message_table",
                "channel_url = ? AND request_id = ? AND NOT sending_status = ?",
                arrayOf(channelUrl, message.requestId, SendingStatus.SUCCEEDED.value)) >= 1
    }

    fun loadPendingMessages(): List<BaseMessage> {
        Logger.log(LogCategory.DB, "loadAllPendingMessages")
        // Spans all channels and returns the oldest pending message first.
        return queryMessages(buildBaseQuery(null, SendingStatus.PENDING), "created_at ASC")
    }

    /**
     * Returns one Boolean per input message in the same order, each true when an unsent row with
     * that request id was removed.
     */
    override fun deleteLocalMessages(channelUrl: String, messages: List<BaseMessage>): List<Boolean> {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::deleteLocalMessages()")
        return inTransaction(writer) {
            messages.map { message -> existsPendingRequest(channelUrl, message) }
        }
    }

    override fun clear() {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::clear()")
        delete("sendbird_message_table", null, null)
    }

    override fun vacuum() {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::vacuum()")

        // VACUUM cannot run inside a transaction in SQLite, so this must not be called from within
        // an inTransaction block.
        writer.execSQL("VACUUM")
    }

    override fun deleteByIds(channelUrl: String, messageIds: List<Long>): Int {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::deleteAllByIds(), url: $channelUrl, size=${messageIds.size}")

        // An empty list returns 0 without opening a transaction.
        if (messageIds.isEmpty()) return 0

        var count = 0
        // Each id is deleted separately, and count adds up the rows removed, so ids that match
        // nothing add 0.
        return inTransaction(writer) {
            messageIds.forEach { id ->
                val changed = delete("sendbird_message_table",
                        "channel_url = ? AND message_id = ?",
                        arrayOf(channelUrl, id.toString()))

                Logger.log(LogCategory.DB, "deleteAllByIds(). [$id] affectedRows : $changed")
                count += changed
            }

            return@inTransaction count
        }
    }

    override fun deleteFailedMessages(channel: BaseChannel, messages: List<BaseMessage>): List<String> {
        Logger.log(LogCategory.DB, "deleteFailedMessages in channel: ${channel.url}, messages: ${messages.size}")
        // Returns the request ids of only those messages whose FAILED row was actually deleted.
        return inTransaction(writer) {
            messages.filter { message -> deleteFailedMessageOf(channel, message) }.map { it.requestId }
        }
    }

    override fun insertItem(channelUrl: String, message: BaseMessage): Long {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::upsert() messageId:[${message.messageId}], requestId: [${message.requestId}]")

        // The values are built before the transaction starts, so the pending-row delete inside it
        // cannot change what gets written.
        val values = toContentValues(message)
        return inTransaction(writer) {
            // Delete any not yet succeeded message with the same request id before inserting.
            existsPendingRequest(channelUrl, message)

            // insert message
            try {
                // Returns what insert returns. On a constraint conflict the existing row is
                // updated instead, and the result is then updateMessage's row count, which is 0 if
                // the stored copy is newer.
                insert("sendbird_message_table", values)
            } catch (ignore: SQLiteConstraintException) {
                // message exists, update
                updateMessage(channelUrl, message)
            }
        }
    }

    override fun updateAllNotificationStatusBefore(channelUrl: String, timestamp: Long, status: MessageStatus): Boolean {
        Logger.log(LogCategory.DB, "updateAllNotificationStatusBefore in channel: $channelUrl, ts: $timestamp, messageStatus: $status")
        // Each message is read, given the new status, and written back through updateMessage, so
        // its serialized blob carries the new status too. The result is always true once the
        // transaction completes.
        return inTransaction(writer) {
            queryMessagesBefore(channelUrl, timestamp, status).forEach { message ->
                message.notificationMessageStatus = status
                updateMessage(channelUrl, message)
            }
            return@inTransaction true
        }
    }

    override fun updatePoll(channelUrl: String, event: PollUpdateEvent) {
        // A missing message or one that is not a UserMessage leaves the table unchanged. Otherwise
        // the event is applied to the in-memory poll and the whole message is saved again through
        // insertItem.
        inTransaction(writer) {
            val message = findById(channelUrl, event.messageId)
            if (message is UserMessage) {
                message.poll?.applyUpdate(event)
                insertItem(channelUrl, message)
            }
        }
    }

    override fun updatePollVote(channelUrl: String, event: PollVoteEvent) {
        inTransaction(writer) {
            val message = findById(channelUrl, event.messageId)
            if (message is UserMessage) {
                message.poll?.applyVote(event)
                insertItem(channelUrl, message)
            }
        }
    }

    override fun updatePolls(channelUrl: String, polls: List<Poll>) {
        inTransaction(writer) {
            polls.forEach { poll ->
                val message = findById(channelUrl, poll.messageId)
                if (message is UserMessage) {
                    // The message is saved again only when updatePoll reports a change.
                    val updated = message.updatePoll(poll)
                    if (updated) {
                        insertItem(channelUrl, message)
                    }
                }
            }
        }
    }

    override fun deleteAllBefore(channelUrl: String, timestamp: Long): Int {
        Logger.log(LogCategory.DB, "deleteAllBefore in channel: $channelUrl, ts: $timestamp")

        // The bound is inclusive, so a message created exactly at the timestamp is deleted, unlike
        // the strict < used by queryMessagesBefore.
        val count = delete("sendbird_message_table",
                "channel_url = ? AND created_at <= ?",
                arrayOf(channelUrl, timestamp.toString()))
        Logger.log(LogCategory.DB, "deleteAllBefore(). affectedRows: $count")
        return count
    }

    override fun loadAllFailedMessages(): List<BaseMessage> {
        Logger.log(LogCategory.DB, "loadAllFailedMessages")
        // Spans all channels, oldest first.
        return queryMessages(buildBaseQuery(null, SendingStatus.FAILED), "created_at ASC")
    }

    override fun deleteInvalidAndLoadAllPendingMessages(autoResendEnabled: Boolean): List<BaseMessage> {
        Logger.log(LogCategory.DB, "deleteInvalidAndLoadAllPendingMessages. autoResendEnabled=$autoResendEnabled")
        return inTransaction(writer) {
            // Each pending message falls into one of three cases: not registered for auto-resend,
            // so it is saved as FAILED with a fixed error code; registered but auto-resend is off
            // or it was created before the cutoff, so it is saved as FAILED and unregistered; or
            // it stays pending.
            val pendingMessages = loadPendingMessages()

            // Mark pending messages that won't be resent automatically as FAILED.
            val currentTimestamp = (System.currentTimeMillis() - RETENTION_MILLIS)
            pendingMessages.forEach { message ->
                if (!message.autoResendRegistered) {
                    // not registered for auto-resend
                    BaseMessage.copyMessage(message)?.apply {
                        sendingStatus = SendingStatus.FAILED
                        errorCode = 800180
                        insertItem(message.channelUrl, this)
                    }

                    return@forEach
                }

                if (!autoResendEnabled || message.createdAt < currentTimestamp) {
                    // auto-resend disabled or message too old
                    BaseMessage.copyMessage(message)?.apply {
                        sendingStatus = SendingStatus.FAILED
                        autoResendRegistered = false
                        insertItem(message.channelUrl, this)
                    }

                    return@forEach
                }
            }

            // Loading again after the updates returns only the messages that are still pending.
            loadPendingMessages()
        }
    }

    override fun countWhere(channelUrl: String, sendingStatus: SendingStatus?): Int {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::count(). channelUrl: $channelUrl, sendingStatus: $sendingStatus")

        var rowCount: Int
        // A null status counts every row in the channel whatever its sending status.
        if (sendingStatus == null) {
            val whereClause = "channel_url = ?"
            val whereArgs = arrayOf(channelUrl)

            rowCount = count("sendbird_message_table", whereClause, whereArgs)
        } else {
            val whereClause = "channel_url = ? AND sending_status = ?"
            val whereArgs = arrayOf(channelUrl, sendingStatus.value)

            rowCount = count("sendbird_message_table", whereClause, whereArgs)
        }

        Logger.log(LogCategory.DB, ">> MessageDaoImpl::count(). count: $rowCount")
        return rowCount
    }

    override fun findById(channelUrl: String, messageId: Long): BaseMessage? {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::getMessage()")

        val whereClause = "channel_url = ? AND message_id = ?"
        val whereArgs = arrayOf(channelUrl, messageId.toString())

        val cursor = query("sendbird_message_table", MessageColumns.projection(), whereClause, whereArgs, null)
        cursor?.use {
            // An empty cursor reports isAfterLast at once and yields null; otherwise only the
            // first matching row is read.
            return when (cursor.isAfterLast) {
                true -> null
                false -> {
                    cursor.moveToFirst()
                    readMessage(cursor)
                }
            }
        }

        return null
    }

    override fun deleteAll(channelUrls: List<String>, sendingStatus: SendingStatus?): Pair<Int, Long> {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::deleteAll(), channelUrl size=${channelUrls.size}, sendingStatus=$sendingStatus")

        // All channels are cleared in one transaction, and the counts and byte totals from
        // deleteAndCountBytes are summed across them.
        return inTransaction(writer) {
            var deleteCount = 0
            var deleteBytes: Long = 0
            channelUrls.forEach { channelUrl ->
                val (count, bytes) = deleteAndCountBytes(channelUrl, sendingStatus)
                deleteCount += count
                deleteBytes += bytes
            }
            Pair(deleteCount, deleteBytes)
        }
    }

    /**
     * Builds one ascending page around the timestamp from up to three queries: previous rows, rows
     * equal to the timestamp, and next rows. For ts 100 with two previous and two next over rows
     * 80, 90, 95, 100, 105, 110, 120, the result is 90, 95, 100, 105, 110.
     */
    override fun loadMessages(timestamp: Long, channel: BaseChannel, params: MessageListParams): List<BaseMessage> {
        Logger.log(LogCategory.DB, ">> MessageDaoImpl::loadMessages(), ts=$timestamp, channel: ${channel.url}, params: $params")

        val result = mutableListOf<BaseMessage>()

        // next result
        val nextResultSize = params.nextResultSize
        if (nextResultSize > 0) {
            val nextBuilder = buildLoadQuery(channel, params)
            nextBuilder.appendWhere(" AND ")
            // The bound is strict, so a row at the timestamp itself is left to the equal query.
            nextBuilder.appendWhere("created_at > $timestamp")

            val nextList = queryMessages(nextBuilder, "created_at ASC", nextResultSize)
            Logger.log(LogCategory.DB, ">> MessageDaoImpl::loadMessages(). nextResultSize: $nextResultSize, listSize: " + nextList.size)
            result.addAll(nextList)
        }

        // from param ts (equal)
        if ((params.previousResultSize > 0 && params.nextResultSize > 0) || params.inclusive) {
            val equalBuilder = buildLoadQuery(channel, params)
            equalBuilder.appendWhere(" AND ")
            equalBuilder.appendWhere("created_at = $timestamp")

            val equalList = queryMessages(equalBuilder, "created_at ASC")
            Logger.log(LogCategory.DB, ">> MessageDaoImpl::loadMessages(). equals listSize: " + equalList.size)
            // Inserted at the front, ahead of the next rows already collected; the previous rows
            // are then put in front of these.
            result.addAll(0, equalList)
        }

        // previous result
        val prevResultSize = params.previousResultSize
        if (prevResultSize > 0) {
            val prevBuilder = buildLoadQuery(channel, params)
            prevBuilder.appendWhere(" AND ")
            prevBuilder.appendWhere("created_at < $timestamp")

            // The value from ChannelTimestampSelector is an exclusive lower bound. Null becomes 0,
            // and 0 or less adds no bound.
            val syncAt = channel.withChannelType(ChannelTimestampSelector) ?: 0L
            if (syncAt > 0) {
                prevBuilder.appendWhere(" AND ")
                prevBuilder.appendWhere("created_at > $syncAt")
            }

            // Sorting descending with the limit picks the rows nearest the timestamp; reversing
            // restores ascending order. In the example, the query returns 95 then 90, which
            // becomes 90, 95.
            val prevList = queryMessages(prevBuilder, "created_at DESC", prevResultSize).reversed()
            Logger.log(LogCategory.DB, ">> MessageDaoImpl::loadMessages(). prevResultSize: $prevResultSize, listSize: " + prevList.size)
            result.addAll(0, prevList)
        }

        Logger.log(LogCategory.DB, ">> MessageDaoImpl::loadMessages(). total size: " + result.size)
        // With isReverse the finished page is returned newest first.
        return if (params.isReverse) result.reversed() else result
    }

    override fun upsertAll(channelUrl: String, messages: List<BaseMessage>): Boolean {
        // An empty list returns false and opens no transaction; otherwise every message is
        // upserted through insertItem and the result is true.
        if (messages.isEmpty()) return false

        Logger.log(LogCategory.DB, ">> MessageDaoImpl::upsertAll() count: ${messages.size}")
        return inTransaction(writer) {
            messages.forEach { message -> insertItem(channelUrl, message) }
            true
        }
    }

    /**
     * Supplies the offset timestamp that loadMessages uses as its exclusive lower bound.
     */
    private object ChannelTimestampSelector : (GroupChannel) -> Long? {
        /**
         * A null offset becomes 0 in loadMessages and so puts no lower bound on previous rows.
         */
        override fun invoke(groupChannel: GroupChannel): Long? {
            return groupChannel.messageOffsetTimestampValue
        }
    }
}
