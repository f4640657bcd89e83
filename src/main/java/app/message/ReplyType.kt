/*
 * Lists reply filters for message queries with their request values.
 */
package app.message

/**
 * Which replies a message query includes; the value goes into "include_reply_type".
 */
enum class ReplyType(val value: String) {
    NONE("none"),
    ALL("all"),
    ONLY_REPLY_TO_CHANNEL("only_reply_to_channel");

    companion object {
        /**
         * Lookup ignores case. Null or an unknown value falls back to NONE.
         */
        fun fromValue(value: String?): ReplyType = entries.find { it.value.equals(value, true) } ?: NONE
    }
}
