/*
 * Builds a filter from a JSON object by reading its "key" string, classifying it with ValueType.of
 * and handing the whole object to the factory for that type; fromJson simply delegates to
 * createFilter.
 */
package app.message.send

import com.google.gson.JsonObject
import app.concurrency.getStringOrNull

sealed interface MessageFilter<T> {

    companion object {
        fun fromJson(obj: JsonObject): MessageFilter<*>? = createFilter(obj)

        fun createFilter(obj: JsonObject): MessageFilter<*>? {
            val key = obj.getStringOrNull("key")
            return when (ValueType.of(key)) {
                ValueType.NUMBER -> KeyRangeFilter.fromJson(obj)
                ValueType.ENUM -> EnumFilter.fromJson(obj)
                ValueType.TEXT -> MinMaxLengthRule.fromJson(obj)
                ValueType.REGEX -> KeyRegexFilter.fromJson(obj)
                ValueType.DECIMAL_PLACE -> DecimalPlaceFilter.fromJson(obj)
                ValueType.UNKNOWN -> KeyRule.fromJson(obj)
            }
        }
    }
}
