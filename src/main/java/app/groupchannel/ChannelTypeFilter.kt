/*
 * Maps a wire string to a channel-type filter, matching case-insensitively and falling back to
 * ALL.
 */
package app.groupchannel

enum class ChannelTypeFilter(
    val value: String
) {
    ALL("all"),
    SUPER_CHANNEL_ONLY("super"),
    BROADCAST_CHANNEL_ONLY("broadcast_only"),
    EXCLUSIVE_CHANNEL_ONLY("exclusive_only"),
    NONSUPER_CHANNEL_ONLY("nonsuper");

    companion object {

        fun fromValue(value: String?): ChannelTypeFilter {
            for (channelTypeFilter in values()) {
                if (channelTypeFilter.value.equals(
                        value,
                        true
                    )
                ) return channelTypeFilter
            }
            // Reached for null, empty or unknown values, so callers never get null back.
            return ALL
        }
    }
}
