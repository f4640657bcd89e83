/*
 * Stores and reads channels in one SQLite table, keeping a serialized copy of each channel in
 * serialized_data next to queryable columns such as channel_type and channel_url. Writes go
 * through toContentValues. Each read that returns channels decodes rows with readChannel, which
 * also restores the synced range from its own columns. loadChannels builds a paged, ordered query
 * inside a reader transaction, while deleteChannels batches single-row deletes in one writer
 * transaction.
 */
package app.broadcast

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import app.concurrency.Either
import app.datasource.GroupChannelValuesMapper
import app.datasource.SyncedRangeFilter
import app.datasource.inTransaction
import app.datasource.clause
import app.datasource.columnName
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.groupchannel.MessageType
import app.groupchannel.OpenChannel
import app.groupchannel.withChannelType
import app.log.LogCategory
import app.log.Logger
import app.message.AdminMessage
import app.message.BaseMessage
import app.message.FileMessage
import app.message.SingleFileMessage
import app.message.MultipleFilesMessage
import app.message.UserMessage
import db.DatabaseTable
import db.Repository
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery

/**
 * Loads run their transactions on reader and batch deletes on writer. Both databases are also
 * handed to DatabaseTable, whose query, delete and insertOrReplace helpers the methods here call.
 */
internal class ChannelDaoImpl(
    writer: SQLiteDatabase,
    reader: SQLiteDatabase
) : DatabaseTable<BaseChannel>(writer, reader), Repository {

    /**
     * Name of the single table that every query, insert and delete in this class targets.
     */
    val tableName: String = "sendbird_channel_table"

    override fun upsertChannel(channel: BaseChannel): Long {
        Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::upsert() ${channel.url}")
        // Open channels are never written: 0L is returned and no row changes. Any other channel is
        // mapped by toContentValues, and insertOrReplace's result is returned.
        return if (channel is OpenChannel) 0L else {
            super.insertOrReplace(tableName, toContentValues(channel))
        }
    }

    /**
     * Loads at most i group channels, starting after base q. Numeric orders need a Success base
     * and alphabetical order needs a Failure base. A mismatched base returns an empty list without
     * running a query; a null base starts from the first row.
     */
    override fun loadChannels(query: GroupChannelListQuery, i: Int, q: Either<Long, String>?): List<GroupChannel> {
        Logger.log(
            LogCategory.DB,
            ">> BaseChannelDaoImpl::loadChannels(${query.order}), count: $i, base: $q"
        )
        val channels = mutableListOf<GroupChannel>()

        // The block's result is the method's result, so each early return@inTransaction hands back
        // an empty list.
        return inTransaction(reader) {
            val builder = SQLiteQueryBuilder().apply {
                tables = tableName
                // Only GROUP rows are selected; appendWhereEscapeString writes the type value as a
                // quoted SQL string literal.
                appendWhere("channel_type = ")
                appendWhereEscapeString(ChannelType.GROUP.value)

                query.order.let { sortOrder ->
                    val lhs = columnName(sortOrder)
                    val operator = sortOrder.channelSortOrder.paginationOperator

                    // With no base, no pagination bound is added and the list starts from the
                    // first row.
                    if (q != null) {
                        // A Success base is written into the clause as its number, so a base of
                        // 1700 adds " AND <lhs> <operator> 1700" after the type condition. Orders
                        // other than the three handled here add no bound, even when a base is
                        // given.
                        when (sortOrder) {
                            ChannelSortOrder.LATEST_LAST_MESSAGE -> {
                                when (q) {
                                    is Either.Failure -> {
                                        Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::wrong base value for $sortOrder = $q")
                                        return@inTransaction emptyList()
                                    }
                                    is Either.Success -> {
                                        appendWhere(" AND ")
                                        appendWhere("$lhs $operator ${q.value}")
                                    }
                                }
                            }
                            ChannelSortOrder.CHRONOLOGICAL -> {
                                when (q) {
                                    is Either.Failure -> {
                                        Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::wrong base value for $sortOrder = $q")
                                        return@inTransaction emptyList()
                                    }
                                    is Either.Success -> {
                                        appendWhere(" AND ")
                                        appendWhere("$lhs $operator ${q.value}")
                                    }
                                }
                            }
                            ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL -> {
                                when (q) {
                                    is Either.Success -> {
                                        Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::wrong base value for $sortOrder = $q")
                                        return@inTransaction emptyList()
                                    }
                                    is Either.Failure -> {
                                        // The alphabetical base is a name, so unlike the numeric
                                        // bases it is added through appendWhereEscapeString and
                                        // ends up quoted.
                                        appendWhere(" AND ")
                                        appendWhere("$lhs $operator ")
                                        appendWhereEscapeString(q.value)
                                    }
                                }
                            }
                            else -> {
                            }
                        }
                    }
                }
                // Runs after the type and pagination conditions are in place and works on the same
                // builder, so any conditions it appends combine with them.
                GroupChannelQueryBuilder.buildQuery(query, this)
            }

            // Rows are sorted by clause(query.order), and i is passed as the LIMIT text. This
            // means i caps the rows read, not the channels returned.
            builder.query(
                reader,
                ChannelColumns.projection(),
                null,
                null,
                null,
                null,
                clause(query.order),
                i.toString()
            ).use {
                // If the cursor is null the block ends, and the list stays empty.
                it ?: return@use

                Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::cursor count: ${it.count}")
                // On an empty result isAfterLast is already true, so neither moveToFirst nor the
                // loop runs.
                if (!it.isAfterLast) {
                    it.moveToFirst()
                }

                while (!it.isAfterLast) {
                    // readChannel can return any BaseChannel or null, and only GroupChannel
                    // results are kept. The list can therefore hold fewer than i entries even when
                    // i rows match.
                    val channel = when (val ch = readChannel(it)) {
                        is GroupChannel -> {
                            ch
                        }
                        else -> null
                    }

                    if (channel != null) {
                        channels.add(channel)
                    }
                    it.moveToNext()
                }
            }

            Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::loadChannels. list count: ${channels.size}")
            channels
        }
    }

    override fun getChannel(channelUrl: String): BaseChannel? {
        Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::get(), channelUrl=$channelUrl")
        // Selects by exact channel_url using a bound argument and reads only the first row. Null
        // is returned when the cursor is null or empty, or when readChannel cannot decode the row.
        return query(
            tableName,
            ChannelColumns.projection(),
            "channel_url = ?",
            arrayOf(channelUrl),
            null
        )?.use {
            if (it.moveToFirst()) readChannel(it) else null
        }
    }

    override fun fetchAllChannels(): List<BaseChannel> {
        Logger.log(LogCategory.DB, ">> BaseChannelDaoImpl::fetchAll()")
        val channels = mutableListOf<BaseChannel>()
        return inTransaction(reader) {
            // Reads every row of the table with no selection; rows that readChannel returns null
            // for are skipped.
            val cursor = query(
                tableName,
                ChannelColumns.projection(),
                null,
                null,
                null
            )
            // A null or empty cursor returns early. The cursor is closed here because the use
            // block below is never reached on this path.
            if ((cursor?.count ?: 0) == 0) {
                cursor?.close()
                return@inTransaction emptyList()
            }
            cursor?.use { cursor ->
                if (!cursor.isAfterLast) {
                    cursor.moveToFirst()
                }

                while (!cursor.isAfterLast) {
                    readChannel(cursor)?.let {
                        channels.add(it)
                    }
                    cursor.moveToNext()
                }
            }

            channels
        }
    }

    override fun deleteChannels(channelUrls: List<String>): Int {
        Logger.log(
            LogCategory.DB,
            ">> BaseChannelDaoImpl::deleteAll(), size=${channelUrls.size}"
        )
        // An empty list returns 0 before any transaction is opened.
        if (channelUrls.isEmpty()) return 0
        var count = 0
        // All deletes share one writer transaction and their counts are summed. A repeated URL
        // counts only once: [a, a, b], with one stored row each for a and b, gives 1 + 0 + 1 = 2.
        return inTransaction(writer) {
            channelUrls.forEach {
                count += deleteChannel(it)
            }

            count
        }
    }

    override fun hasChannel(channelUrl: String): Boolean {
        Logger.log(
            LogCategory.DB,
            ">> BaseChannelDaoImpl::hasChannel(), channelUrl=$channelUrl"
        )
        // Fetches every column of the matching rows only to count them. A null cursor counts as 0,
        // which gives false.
        val cur = query(
            tableName,
            null,
            "channel_url = ?",
            arrayOf(channelUrl),
            null
        )
        return (cur?.use { it.count } ?: 0) > 0
    }

    override fun clear() {
        delete(tableName, null, null)
    }

    /**
     * Deletes the rows whose channel_url equals the argument and returns delete's count;
     * deleteChannels adds these counts together.
     */
    fun deleteChannel(channelUrl: String): Int {
        Logger.log(
            LogCategory.DB,
            ">> BaseChannelDaoImpl::delete(), channelUrl=$channelUrl}"
        )
        return delete(tableName, "channel_url = ?", arrayOf(channelUrl))
    }

    /**
     * Decodes the serialized_data blob of the row the cursor is on. The cursor must already be
     * positioned on a row, as every caller here ensures.
     */
    fun readChannel(cursor: Cursor): BaseChannel? {
        val serializedData = cursor.getBlob(cursor.getColumnIndexOrThrow("serialized_data"))

        return when (BaseChannel::class) {
            GroupChannel::class, FeedChannel::class, BaseChannel::class -> {
                BaseChannel.deserialize(serializedData)?.also { channel ->
                    val syncedRangeStart = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_oldest"))
                    // The synced range is restored only when synced_range_oldest is above 0; a
                    // stored 0 leaves the channel as deserialized. synced_range_prev_done is
                    // stored as an integer and only 1 reads as true, so 2 gives false. If
                    // deserialize returns null, none of these columns are read.
                    if (syncedRangeStart > 0) {
                        val syncedRangeEnd = cursor.getLong(cursor.getColumnIndexOrThrow("synced_range_latest"))
                        val syncedRangePrevDone = cursor.getInt(cursor.getColumnIndexOrThrow("synced_range_prev_done")) == 1
                        channel.withChannelType(
                            SyncedRangeFilter(
                                syncedRangeStart,
                                syncedRangeEnd,
                                syncedRangePrevDone
                            )
                        )
                    }
                }
            }
            UserMessage::class, SingleFileMessage::class, AdminMessage::class, BaseMessage::class -> {
                BaseMessage.deserialize(serializedData) as? BaseChannel
            }
            else -> null
        }
    }

    /**
     * Maps a [BaseChannel] to [ContentValues].
     */
    fun toContentValues(content: BaseChannel) = ContentValues().also {
        val message = content
        when (BaseChannel::class) {
            GroupChannel::class, FeedChannel::class, BaseChannel::class -> {
                // withChannelType receives a GroupChannelValuesMapper over this same
                // ContentValues, so any columns it fills end up in the row with serialized_data
                // and channel_type. The channel_type written here is the column loadChannels
                // filters on, so a channel stored with another type never appears in its results.
                message.withChannelType(GroupChannelValuesMapper(it))

                // set serialized data
                it.put("serialized_data", message.serialize())

                // set selectable columns
                it.put("channel_type", message.channelType.value)
            }

            UserMessage::class, SingleFileMessage::class, MultipleFilesMessage::class,
            AdminMessage::class, BaseMessage::class -> {
                val baseMessage = message as BaseMessage
                with(it) {
                    // set selectable columns
                    put("channel_url", baseMessage.channelUrl)
                    put("channel_type", baseMessage.channelType.value)
                    put("message_id", baseMessage.messageId)
                    put("request_id", baseMessage.requestId)
                    put("created_at", baseMessage.createdAt)
                    put("updated_at", baseMessage.updatedAt)
                    put("sending_status", baseMessage.sendingStatus.value)
                    put("notification_message_status", baseMessage.notificationMessageStatus.value)
                    put("custom_type", baseMessage.customType)
                    put("sender_user_id", (baseMessage.sender?.userId ?: ""))

                    val messageType = when (baseMessage) {
                        is UserMessage -> {
                            MessageType.USER.value
                        }
                        is FileMessage -> {
                            MessageType.FILE.value
                        }
                        is AdminMessage -> {
                            MessageType.ADMIN.value
                        }
                        else -> ""
                    }
                    put("message_type", messageType)

                    // thread info
                    put("parent_message_id", baseMessage.parentMessageId)
                    put("is_reply_to_channel", baseMessage.isReplyToChannel)

                    if (baseMessage is UserMessage) {
                        put("poll_id", baseMessage.poll?.id ?: 0L)
                    } else {
                        put("poll_id", 0)
                    }

                    // set serialized data
                    put("serialized_data", baseMessage.serialize())
                    // auto resend flag
                    put("auto_resend_registered", baseMessage.autoResendRegistered)
                }
            }
        }
    }
}
