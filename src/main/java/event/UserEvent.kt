/*
 * Parses a USEV JSON object once at construction. Every getter has a fallback, so a missing or
 * mistyped key gives UNKNOWN, 0 or null rather than an error.
 */
package event

import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getObjectOrNull
import app.sdk.AppContext
import app.user.User
import app.userevent.UserEventType
import com.google.gson.JsonObject

/**
 * A user event (USEV): "cat", "ts" and "data"; a block or unblock names the two users in
 * data.blocker and data.blockee.
 */
class UserEvent(context: AppContext, obj: JsonObject) {
    val type: UserEventType = UserEventType.from(obj.getIntOrDefault("cat", 0))
    val ts: Long = obj.getLongOrDefault("ts", 0L)
    val data: JsonObject? = obj.getObjectOrNull("data")
    /**
     * Both users are null whenever data is absent or lacks the key; the event type is not checked
     * here.
     */
    val blocker: User? = data?.getObjectOrNull("blocker")?.let { User(context, it) }
    val blockee: User? = data?.getObjectOrNull("blockee")?.let { User(context, it) }

    override fun toString(): String = "UserEvent(type=$type, ts=$ts, blocker=$blocker, blockee=$blockee)"
}
