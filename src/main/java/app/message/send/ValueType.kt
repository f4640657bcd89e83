/*
 * Maps wire strings to value types case-insensitively, falling back to UNKNOWN for null or
 * unrecognised input; of is an alias of fromValue.
 */
package app.message.send

internal enum class ValueType(val value: String) {
    NUMBER("number"),
    ENUM("enum"),
    TEXT("text"),
    REGEX("regex"),
    DECIMAL_PLACE("decimal_place"),
    UNKNOWN("unknown");

    companion object {
        fun of(value: String?): ValueType = fromValue(value)

        fun fromValue(value: String?): ValueType {
            return values().find {
                it.value.equals(value, ignoreCase = true)
            } ?: UNKNOWN
        }
    }
}
