/*
 * Holds the public_mode wire strings, which here are the lowercased entry names, looked up by
 * fromValue.
 */
package groupchannel

/**
 * Public, private or all channels ("public_mode").
 */
enum class PublicChannelFilter(val value: String) {
    ALL("all"),
    PUBLIC("public"),
    PRIVATE("private");

    companion object {
        /** Case-insensitive; null or unknown values give ALL. */
        fun fromValue(value: String?): PublicChannelFilter = entries.find { it.value.equals(value, true) } ?: ALL
    }
}
