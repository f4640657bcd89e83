/*
 * Parses a message filter that limits a String field, named by key, to the values listed under
 * "enum".
 */
package app.message.send

import app.concurrency.getStringListOrNull
import app.concurrency.getStringOrNull
import com.google.gson.JsonObject

internal class EnumFilter(
    val key: String,
    val values: List<String>
) : MessageFilter<String> {
    companion object {
        /**
         * Returns null when "key" or the "enum" list is missing.
         */
        fun fromJson(obj: JsonObject): EnumFilter? {
            val key = obj.getStringOrNull("key") ?: return null
            val values = obj.getStringListOrNull("enum") ?: return null
            return EnumFilter(key, values)
        }
    }
}
