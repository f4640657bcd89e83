/*
 * Reads presence from JSON once at construction; a missing or mistyped key gives offline and a
 * last-seen time of 0.
 */
package presence

import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongOrDefault
import com.google.gson.JsonObject

/**
 * Whether the user is online, and when the user was last seen.
 */
class Presence(json: JsonObject) {
    val isOnline: Boolean = json.getBooleanOrDefault("is_online", false)
    val lastSeenAt: Long = json.getLongOrDefault("last_seen_at", 0L)

    override fun toString(): String = "Presence(isOnline=$isOnline, lastSeenAt=$lastSeenAt)"
}
