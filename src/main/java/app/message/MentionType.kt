/*
 * Maps a mention string to MentionType by case-insensitive match, falling back to USERS for null
 * or unknown values.
 */
package app.message

enum class MentionType(val value: String) {
    USERS("users"),
    CHANNEL("channel");

    companion object {
        fun from(value: String?): MentionType = fromValue(value)

        fun fromValue(value: String?): MentionType {
            return values().firstOrNull {
                it.value.equals(value, true)
            } ?: USERS
        }
    }
}
