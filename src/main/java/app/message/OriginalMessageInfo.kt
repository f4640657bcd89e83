/*
 * Reads the replaced message's channel URL and id from JSON and writes them back under the same
 * keys.
 */
package app.message

import app.concurrency.getLongOrDefault
import app.concurrency.getStringOrDefault
import com.google.gson.JsonObject

/** The message a reviewed message replaced: its channel_url and message_id. */
class OriginalMessageInfo(json: JsonObject) {
    val channelUrl: String = json.getStringOrDefault("channel_url", "")
    /**
     * A missing id reads as 0, and a missing channel_url reads as an empty string.
     */
    val messageId: Long = json.getLongOrDefault("message_id", 0L)

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("channel_url", channelUrl)
        addProperty("message_id", messageId)
    }

    override fun toString(): String = "OriginalMessageInfo(channelUrl='$channelUrl', messageId=$messageId)"
}
