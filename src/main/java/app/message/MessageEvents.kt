/*
 * Holds three boolean flags and converts them to and from a Gson JsonObject under the same three
 * snake_case keys, with equality and hashing over all three.
 */
package app.message

import app.concurrency.getBooleanOrDefault
import com.google.gson.JsonObject

class MessageEvents(
    val sendPushNotification: Boolean,
    val updateUnreadCount: Boolean,
    val updateLastMessage: Boolean
) {
    /**
     * Writes the same keys that the JsonObject constructor below reads, so the output of toJson
     * can be passed back into it.
     */
    fun toJson() = JsonObject().apply {
        addProperty("send_push_notification", sendPushNotification)
        addProperty("update_unread_count", updateUnreadCount)
        addProperty("update_last_message", updateLastMessage)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageEvents) return false

        if (sendPushNotification != other.sendPushNotification) return false
        if (updateUnreadCount != other.updateUnreadCount) return false
        if (updateLastMessage != other.updateLastMessage) return false

        return true
    }

    override fun hashCode(): Int {
        // Builds a base-31 polynomial over the flags taken as 0 or 1, e.g. true, false, true gives
        // (1*31+0)*31+1 = 962.
        var result = if (sendPushNotification) 1 else 0
        result = 31 * result + if (updateUnreadCount) 1 else 0
        result = 31 * result + if (updateLastMessage) 1 else 0
        return result
    }

    override fun toString(): String {
        return "MessageEvents(sendPushNotification=$sendPushNotification, updateUnreadCount=$updateUnreadCount, updateLastMessage=$updateLastMessage)"
    }

    /**
     * Passes true as the default for each key handed to getBooleanOrDefault.
     */
    constructor(obj: JsonObject) : this(
        obj.getBooleanOrDefault("send_push_notification", true),
        obj.getBooleanOrDefault("update_unread_count", true),
        obj.getBooleanOrDefault("update_last_message", true)
    )
}
