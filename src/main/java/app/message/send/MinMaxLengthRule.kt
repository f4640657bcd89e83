package app.message.send

import app.concurrency.getIntOrNull
import app.concurrency.getStringOrNull
import com.google.gson.JsonObject

internal class MinMaxLengthRule(
    val key: String,
    val minLength: Int?,
    val maxLength: Int?
) : MessageFilter<String> {
    companion object {
        /**
         * Requires key, min_length and max_length together; if any of the three is missing, the
         * whole rule is null, so fromJson never yields a null bound.
         */
        fun fromJson(obj: JsonObject): MinMaxLengthRule? {
            val key = obj.getStringOrNull("key") ?: return null
            val minLength = obj.getIntOrNull("min_length") ?: return null
            val maxLength = obj.getIntOrNull("max_length") ?: return null
            return MinMaxLengthRule(key, minLength, maxLength)
        }
    }
}
