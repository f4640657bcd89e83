/*
 * Maps the stored status text to an enum case.
 */
package app.message

/**
 * Read state of a notification message, stored in the message table as "notification_message_status".
 */
enum class MessageStatus(val value: String) {
    NONE("NONE"),
    SENT("SENT"),
    READ("READ");

    companion object {
        /**
         * Matching ignores case, so "read" gives READ. Null or unknown text gives NONE.
         */
        fun fromValue(value: String?): MessageStatus = entries.find { it.value.equals(value, true) } ?: NONE
    }
}
