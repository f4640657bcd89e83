/*
 * Role of the current user in an open channel, parsed case-insensitively, with NONE as the
 * fallback.
 */
package app.groupchannel

enum class OpenChannelRole(
    val value: String,
) {
    NONE("none"),
    OPERATOR("operator");

    companion object {
        fun fromValue(value: String?): OpenChannelRole {
            return values().find { it.value.equals(value, true) } ?: NONE
        }
    }
}
