/*
 * Push notification levels with their wire strings; lookup ignores case, and null or unknown input
 * gives ALL.
 */
package app.groupchannel

enum class PushLevel(val value: String) {
    ALL("all"),
    UNREAD_MESSAGE_COUNT_ONLY("unread_message_count_only"),
    UNREAD_MENTION_COUNT_ONLY("unread_mention_count_only"),
    OFF("off");

    companion object {
        fun valueOfInternal(value: String?): PushLevel = entries.find { it.value.equals(value, ignoreCase = true) } ?: ALL
    }
}
