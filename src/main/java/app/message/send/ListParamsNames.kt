package app.message.send

import android.database.DatabaseUtils
import app.config.BaseMessageListParams
import app.config.MessageListParams
import app.groupchannel.MessageType
import app.message.BaseMessage
import message.filter.MessagePayloadFilter

// The names that the requests, the DAO and the repository read the list params under.

internal val BaseMessageListParams.prevResultSize: Int get() = previousResultSize

/** Whether the message at the starting timestamp itself is included. */
internal var BaseMessageListParams.inclusive: Boolean
    get() = isInclusiveStart || isInclusiveEnd
    set(value) {
        isInclusiveStart = value
        isInclusiveEnd = value
    }

internal val BaseMessageListParams.isInclusive: Boolean get() = inclusive

internal val BaseMessageListParams.includeEqual: Boolean get() = inclusive

internal val BaseMessageListParams.messageType: MessageType get() = messageTypeFilter

/** The custom types filtered on; empty when the query takes any. */
internal val BaseMessageListParams.customTypes: Collection<String> get() = currentFilters ?: emptyList()

internal val BaseMessageListParams.senderIds: List<String>? get() = hintFilters

internal val BaseMessageListParams.senderUserIds: List<String>? get() = hintFilters

internal val MessageListParams.isShowSubchannelMessagesOnly: Boolean get() = showSubchannelMessagesOnly

/** The payload parts that a listed message keeps: those that the caller's params ask for. */
internal fun MessageListParams.getMessageStateFilter(): MessagePayloadFilter = messagePayloadFilter

internal fun BaseMessage.applyMessageState(filter: MessagePayloadFilter) = applyPayloadFilter(filter)

/** The values as an SQL list: ('a','b'). */
internal fun toInClause(values: List<Any?>): String =
    values.joinToString(",", "(", ")") { DatabaseUtils.sqlEscapeString(it.toString()) }
