/*
 * Parses a thread-info update event and its nested thread info from JSON, and ThreadInfo can be
 * written back with toJson. Each field reads one or two keys with a default. Absent keys therefore
 * give 0, a null channel URL, an empty user list or an empty ThreadInfo rather than failing on a
 * missing key.
 */
package app.message

import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getObjectListOrDefault
import app.concurrency.getObjectOrNull
import app.sdk.AppContext
import app.user.User
import com.google.gson.JsonObject

/**
 * A thread-info update (MTHD): the replies of message [messageId] changed.
 */
class ThreadInfoUpdateEvent(context: AppContext, json: JsonObject) {
    /**
     * Prefers "parent_message_id", then "msg_id", then 0.
     */
    val messageId: Long = json.getLongOrDefault("parent_message_id", json.getLongOrDefault("msg_id", 0L))
    /**
     * Null when channel_url is absent, JSON null or not a primitive. A numeric value comes back in
     * its string form.
     */
    val channelUrl: String? = json.get("channel_url")?.takeIf { it.isJsonPrimitive }?.asString
    /**
     * A missing thread_info gives replyCount 0, both timestamps 0 and no users.
     */
    val threadInfo: ThreadInfo = ThreadInfo(context, json.getObjectOrNull("thread_info") ?: JsonObject())

    override fun toString(): String = "MessageEventType(messageId=$messageId, threadInfo=$threadInfo)"
}

/** "thread_info" of a parent message: reply_count, last_replied_at, updated_at, most_replies. */
class ThreadInfo(context: AppContext, json: JsonObject) {
    val replyCount: Int = json.getIntOrDefault("reply_count", 0)
    val lastRepliedAt: Long = json.getLongOrDefault("last_replied_at", 0L)
    val updatedAt: Long = json.getLongOrDefault("updated_at", 0L)
    /**
     * Each most_replies object becomes a User, and toJson writes them back through User.toJson in
     * the same order.
     */
    val mostRepliedUsers: List<User> = json.getObjectListOrDefault("most_replies", emptyList()).map { User(context, it) }

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("reply_count", replyCount)
        addProperty("last_replied_at", lastRepliedAt)
        addProperty("updated_at", updatedAt)
        add("most_replies", com.google.gson.JsonArray().also { a -> mostRepliedUsers.forEach { a.add(it.toJson()) } })
    }

    override fun toString(): String = "ThreadInfo(replyCount=$replyCount, lastRepliedAt=$lastRepliedAt, updatedAt=$updatedAt)"
}
