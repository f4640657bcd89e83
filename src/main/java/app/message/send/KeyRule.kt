package app.message.send

import app.concurrency.getStringOrNull
import ma.n_2

internal class KeyRule(
    val key: String
) : MessageFilter<Any?> {
    companion object {
        /**
         * Returns null when "key" is missing.
         */
        fun fromJson(obj: n_2): KeyRule? {
            val key = obj.getStringOrNull("key") ?: return null
            return KeyRule(key)
        }
    }
}
