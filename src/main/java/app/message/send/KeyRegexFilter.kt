/*
 * Holds a key and a regex pattern string, parsed from a Gson object; fromJson returns null unless
 * both "key" and "regex" are present.
 */
package app.message.send

import app.concurrency.getStringOrNull
import com.google.gson.JsonObject

class KeyRegexFilter(
    val key: String,
    val regex: String,
) : MessageFilter<String> {

    companion object {
        fun fromJson(obj: JsonObject): KeyRegexFilter? {
            val key = obj.getStringOrNull("key")
            if (key == null) {
                return null
            }

            val regex = obj.getStringOrNull("regex")
            if (regex == null) {
                return null
            }

            // The pattern is kept as plain text and is not compiled here.
            return KeyRegexFilter(
                key = key,
                regex = regex
            )
        }
    }
}
