/*
 * Holds the unread_filter wire strings; fromValue matches them ignoring case, so "UNREAD_MESSAGE"
 * gives UNREAD_MESSAGE.
 */
package groupchannel

/**
 * All channels or only those with unread messages ("unread_filter").
 */
enum class UnreadChannelFilter(val value: String) {
    ALL("all"),
    UNREAD_MESSAGE("unread_message");

    companion object {
        /** Case-insensitive; null or unknown values give ALL. */
        fun fromValue(value: String?): UnreadChannelFilter = entries.find { it.value.equals(value, true) } ?: ALL
    }
}
