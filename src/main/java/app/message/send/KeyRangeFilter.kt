/*
 * Holds a key with optional Long bounds and parses it from a Gson object; only a missing "key"
 * makes parsing return null.
 */
package app.message.send

import app.concurrency.getLongOrNull
import app.concurrency.getStringOrNull
import com.google.gson.JsonObject

class KeyRangeFilter(
    val key: String,
    val min: Long?,
    val max: Long?,
) : MessageFilter<Long> {

    companion object {
        fun fromJson(obj: JsonObject): KeyRangeFilter? {
            val key = obj.getStringOrNull("key")
            if (key == null) {
                return null
            }

            // Both bounds stay null when absent, and min is not checked against max.
            val min = obj.getLongOrNull("min")
            val max = obj.getLongOrNull("max")

            return KeyRangeFilter(
                key = key,
                min = min,
                max = max,
            )
        }
    }
}
