package app.message.send

import app.concurrency.getStringOrNull
import com.google.gson.JsonObject

internal class KeyRule(
    val key: String
) : MessageFilter<Any?> {
    companion object {
        /**
         * Builds a rule from the key property, returning null when getStringOrNull finds no key.
         */
        fun fromJson(obj: JsonObject): KeyRule? {
            val key = obj.getStringOrNull("key") ?: return null
            return KeyRule(key)
        }
    }
}
