/*
 * Hidden states with their wire strings; lookup ignores case, and null or unknown input gives
 * UNHIDDEN.
 */
package app.groupchannel

enum class HiddenState(val value: String) {
    UNHIDDEN("unhidden"),
    HIDDEN_ALLOW_AUTO_UNHIDE("hidden_allow_auto_unhide"),
    HIDDEN_PREVENT_AUTO_UNHIDE("hidden_prevent_auto_unhide");

    companion object {
        fun valueOfInternal(value: String?): HiddenState = entries.find { it.value.equals(value, ignoreCase = true) } ?: UNHIDDEN
    }
}
