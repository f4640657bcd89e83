/*
 * Maps list-params fields to the names the rest of the code reads and joins values into a quoted
 * SQL list. Each value is turned into text first, so listOf(1, "x") becomes ('1','x'), and an
 * empty list becomes ().
 */
package app.message.send

import android.database.DatabaseUtils
import app.config.BaseMessageListParams
import app.groupchannel.MessageType

// The names that the requests, the DAO and the repository read the list params under.

internal val BaseMessageListParams.prevResultSize: Int get() = previousResultSize

/** Whether the message at the starting timestamp itself is included. */
internal var BaseMessageListParams.inclusive: Boolean
    get() = isInclusiveStart || isInclusiveEnd
    set(value) {
        // Writing sets both ends together, while reading is true if either end is inclusive: start
        // true and end false reads true, and writing false then clears both.
        isInclusiveStart = value
        isInclusiveEnd = value
    }

internal val BaseMessageListParams.messageType: MessageType get() = messageTypeFilter

/** The custom types filtered on; empty when the query takes any. */
internal val BaseMessageListParams.customTypes: Collection<String> get() = currentFilters ?: emptyList()

/** The values as an SQL list: ('a','b'). */
internal fun toInClause(values: List<Any?>): String =
    values.joinToString(",", "(", ")") { DatabaseUtils.sqlEscapeString(it.toString()) }
