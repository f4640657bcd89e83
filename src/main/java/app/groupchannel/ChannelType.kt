/*
 * Channel kinds with their wire strings, looked up ignoring case.
 */
package app.groupchannel

enum class ChannelType(val value: String) {
    OPEN("open"),
    GROUP("group"),
    FEED("feed");

    companion object {
        fun fromValue(value: String?): ChannelType = valueOfInternal(value)

        /**
         * Unknown or null input falls back to GROUP instead of failing, so "Open" gives OPEN but
         * "x" gives GROUP.
         */
        fun valueOfInternal(value: String?): ChannelType = when {
            (OPEN.value.equals(value, ignoreCase = true)) -> OPEN
            (GROUP.value.equals(value, ignoreCase = true)) -> GROUP
            (FEED.value.equals(value, ignoreCase = true)) -> FEED
            else -> GROUP
        }
    }
}
