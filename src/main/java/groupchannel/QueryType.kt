/*
 * The wire values equal the entry names, and fromValue ignores case, so "or" gives OR.
 */
package groupchannel

/**
 * How a list of user ids is matched: all of them (AND) or any (OR).
 */
enum class QueryType(val value: String) {
    AND("AND"),
    OR("OR");

    companion object {
        /** Case-insensitive; null or unknown values give AND. */
        fun fromValue(value: String?): QueryType = entries.find { it.value.equals(value, true) } ?: AND
    }
}
