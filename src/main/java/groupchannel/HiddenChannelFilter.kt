/*
 * Holds the hidden_mode wire strings, which differ from the entry names (UNHIDDEN is
 * "unhidden_only"), so fromValue matches on value, not on name.
 */
package groupchannel

/**
 * Which channels by hidden state a channel query returns ("hidden_mode").
 */
enum class HiddenChannelFilter(val value: String) {
    ALL("all"),
    UNHIDDEN("unhidden_only"),
    HIDDEN("hidden_only"),
    HIDDEN_ALLOW_AUTO_UNHIDE("hidden_allow_auto_unhide"),
    HIDDEN_PREVENT_AUTO_UNHIDE("hidden_prevent_auto_unhide");

    companion object {
        /** Case-insensitive; null or unknown values give UNHIDDEN. */
        fun fromValue(value: String?): HiddenChannelFilter = entries.find { it.value.equals(value, true) } ?: UNHIDDEN
    }
}
