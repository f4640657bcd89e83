/*
 * Parses one reaction event from JSON into read-only fields, using defaults for any missing key.
 */
package app.message

import app.concurrency.getLongOrDefault
import app.concurrency.getStringOrDefault
import com.google.gson.JsonObject

/**
 * A reaction on a message (MRCT, or the reply to an add/remove): user [userId] added or removed
 * [key] on message [messageId] at [updatedAt].
 */
class ReactionEvent(json: JsonObject) {
    enum class Operation { ADD, DELETE }

    /**
     * Reads "msg_id" first and falls back to "message_id", then to 0.
     */
    val messageId: Long = json.getLongOrDefault("msg_id", json.getLongOrDefault("message_id", 0L))
    val key: String = json.getStringOrDefault("key", "")
    val userId: String = json.getStringOrDefault("user_id", "")
    /**
     * Only "DELETE", in any letter case, gives DELETE. A missing or different operation string
     * gives ADD.
     */
    val operation: Operation =
        if (json.getStringOrDefault("operation", "ADD").equals("DELETE", true)) Operation.DELETE else Operation.ADD
    val updatedAt: Long = json.getLongOrDefault("updated_at", 0L)

    override fun toString(): String =
        "MessageEvent(messageId=$messageId, key='$key', userId='$userId', operation=$operation, updatedAt=$updatedAt)"
}
