/*
 * Names the four channel-list orders with their wire strings and directions. The companion
 * converts back either from a string or from an ordinal index, and both fall back to
 * LATEST_LAST_MESSAGE.
 */
package groupchannel

/**
 * Order of a channel list ("order" of a channel query); [numValue] indexes per-order state and
 * [channelSortOrder] is the direction of the order.
 */
enum class ChannelSortOrder(val value: String, val channelSortOrder: SortOrder) {
    CHRONOLOGICAL("chronological", SortOrder.DESC),
    LATEST_LAST_MESSAGE("latest_last_message", SortOrder.DESC),
    CHANNEL_NAME_ALPHABETICAL("channel_name_alphabetical", SortOrder.ASC),
    METADATA_VALUE_ALPHABETICAL("metadata_value_alphabetical", SortOrder.ASC);

    val numValue: Int
        get() = ordinal

    companion object {
        /** Case-insensitive; null or unknown values give LATEST_LAST_MESSAGE. */
        fun fromValue(value: String?): ChannelSortOrder =
            entries.find { it.value.equals(value, true) } ?: LATEST_LAST_MESSAGE

        /**
         * numValue is the ordinal, so reordering the entries changes what a saved numValue maps
         * back to; an out-of-range index such as 7 or -1 gives LATEST_LAST_MESSAGE.
         */
        fun fromNumValue(numValue: Int): ChannelSortOrder = entries.getOrNull(numValue) ?: LATEST_LAST_MESSAGE
    }
}
