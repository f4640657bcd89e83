/*
 * Unlike the other filters, fromValue has no default entry, so callers must handle null for an
 * unmatched field.
 */
package groupchannel

/**
 * Fields a channel search keyword is matched against ("search_fields").
 */
enum class SearchField(val value: String) {
    CHANNEL_NAME("channel_name"),
    MEMBER_NICKNAME("member_nickname");

    companion object {
        /** Case-insensitive; an unknown value gives null. */
        fun fromValue(value: String?): SearchField? = entries.find { it.value.equals(value, true) }
    }
}
