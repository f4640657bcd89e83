// Stands in for the chat server: the in-memory state of the loopback chat server (users, group
// channels, messages), loaded from a seed JSON file, and the JSON the app's parsers read.
package chatserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.UUID

class ChatError(val code: Int, message: String) : Exception(message)

class User(
    val id: String,
    var nickname: String,
    var profileUrl: String,
    val accessToken: String,
    val metadata: JsonObject,
) {
    var pushTriggerOption = "all"
    val pushTokens = linkedSetOf<String>()
}

class Channel(
    val url: String,
    val name: String,
    val customType: String,
    val data: String,
    val createdAtSec: Long,
    val members: MutableList<String>,
) {
    val lastRead = mutableMapOf<String, Long>()
    var updatedAt = 0L
}

class Msg(
    val id: Long,
    val channelUrl: String,
    val type: String,
    val senderId: String,
    val createdAt: Long,
    val reqId: String,
    val parentId: Long,
    val replyToChannel: Boolean,
    val pushOption: String,
    var text: String,
    var data: String,
    var customType: String,
    val file: JsonObject?,
) {
    var updatedAt = 0L
    val meta = linkedMapOf<String, MutableList<String>>()
    val translations = linkedMapOf<String, String>()
}

class ChatState(seed: JsonObject) {
    val users = linkedMapOf<String, User>()
    val channels = linkedMapOf<String, Channel>()
    val messages = mutableListOf<Msg>()
    val sessionKeys = mutableMapOf<String, String>()
    private var lastTs = 0L
    // Ids are past the 32-bit range, as the chat server's are, so Dart sends them back as longs.
    private var lastId = 3_000_000_000L

    init {
        seed.arr("users").forEach {
            val o = it.asJsonObject
            val u = User(o.str("user_id"), o.str("nickname"), o.str("profile_url"), o.str("access_token"),
                o.getAsJsonObject("metadata") ?: JsonObject())
            users[u.id] = u
        }
        seed.arr("channels").forEach {
            val o = it.asJsonObject
            val c = Channel(o.str("channel_url"), o.str("name"), o.str("custom_type"), o.str("data"),
                o.get("created_at")?.asLong ?: (System.currentTimeMillis() / 1000 - 86400),
                o.arr("members").map { m -> m.asString }.toMutableList())
            channels[c.url] = c
        }
        // Seed messages get ids 3000000001, 3000000002, ... in file order; a reply names its parent by that id.
        val seedMsgs = seed.arr("messages")
        seedMsgs.forEachIndexed { i, it ->
            val o = it.asJsonObject
            val ts = o.get("created_at")?.asLong ?: (System.currentTimeMillis() - (seedMsgs.size() - i) * 60_000L)
            addMessage(channel(o.str("channel_url")), o.str("user_id"), o, o.str("message_type", "MESG"), ts)
        }
    }

    fun now(): Long {
        lastTs = maxOf(System.currentTimeMillis(), lastTs + 1)
        return lastTs
    }

    fun channel(url: String): Channel = channels[url] ?: throw ChatError(400201, "Channel not found: $url")

    fun member(url: String, user: User): Channel =
        channel(url).also { if (user.id !in it.members) throw ChatError(400201, "Not a member of $url") }

    fun message(c: Channel, id: Long): Msg =
        messages.firstOrNull { it.id == id && it.channelUrl == c.url } ?: throw ChatError(400201, "Message not found: $id")

    fun login(user: User): String = UUID.randomUUID().toString().replace("-", "").also { sessionKeys[it] = user.id }

    /** Stores a user (MESG) or file (FILE) message from a MESG/FILE command or a REST body. */
    fun addMessage(c: Channel, senderId: String, b: JsonObject, type: String, ts: Long = now()): Msg {
        val file = if (type != "FILE") null else JsonObject().apply {
            addProperty("url", b.str("url"))
            addProperty("name", b.str("name", b.str("file_name", "File")))
            addProperty("type", b.str("file_type", if (b.has("message_type")) "" else b.str("type")))
            addProperty("size", b.get("size")?.asInt ?: b.get("file_size")?.asInt ?: 0)
            add("thumbnails", b.getAsJsonArray("thumbnails") ?: JsonArray())
            addProperty("require_auth", b.get("require_auth")?.asBoolean ?: false)
        }
        val m = Msg(++lastId, c.url, type, senderId, ts, b.str("req_id"),
            b.get("parent_message_id")?.asLong ?: 0L, b.get("reply_to_channel")?.asBoolean ?: false,
            b.str("push_option", "default"), b.str("message"), b.str("data"), b.str("custom_type"), file)
        m.updatedAt = ts
        (b.getAsJsonArray("metaarray") ?: b.getAsJsonArray("sorted_metaarray"))?.let { applyMeta(m, it, true) }
        (b.getAsJsonArray("target_langs"))?.forEach { translate(m, it.asString) }
        messages.add(m)
        c.updatedAt = ts
        if (senderId in c.members) c.lastRead[senderId] = ts
        return m
    }

    /** Meta arrays: "add" appends the values to the key's list, "remove" drops them (no values: the key). */
    fun applyMeta(m: Msg, array: JsonArray, add: Boolean) {
        array.forEach {
            val o = it.asJsonObject
            val key = o.str("key")
            val values = o.arr("value").map { v -> v.asString }
            if (add) m.meta.getOrPut(key) { mutableListOf() }.addAll(values.filter { v -> v !in m.meta[key]!! })
            else if (values.isEmpty()) m.meta.remove(key)
            else m.meta[key]?.removeAll(values)
        }
    }

    /** The plain stand-in translator: the text tagged with the language, e.g. "[ko] hello". */
    fun translate(m: Msg, lang: String) {
        m.translations[lang] = "[$lang] ${m.text}"
    }

    fun unread(c: Channel, userId: String): Int {
        val read = c.lastRead[userId] ?: 0L
        return messages.count {
            it.channelUrl == c.url && it.senderId != userId && it.createdAt > read && (it.parentId == 0L || it.replyToChannel)
        }
    }

    fun lastMessage(c: Channel): Msg? =
        messages.lastOrNull { it.channelUrl == c.url && (it.parentId == 0L || it.replyToChannel) }

    fun userJson(u: User): JsonObject = JsonObject().apply {
        addProperty("user_id", u.id)
        addProperty("nickname", u.nickname)
        addProperty("profile_url", u.profileUrl)
        add("metadata", u.metadata)
        // is_active is fixed at true for every user, whatever the seed file holds; the real server
        // can report users as deactivated.
        addProperty("is_active", true)
    }

    fun senderJson(id: String): JsonObject =
        users[id]?.let { userJson(it) } ?: JsonObject().apply { addProperty("user_id", id) }

    fun msgJson(m: Msg): JsonObject = JsonObject().apply {
        addProperty("type", m.type)
        addProperty("msg_id", m.id)
        addProperty("message_id", m.id)
        addProperty("channel_url", m.channelUrl)
        addProperty("channel_type", "group")
        addProperty("message", m.text)
        addProperty("data", m.data)
        addProperty("custom_type", m.customType)
        addProperty("created_at", m.createdAt)
        addProperty("updated_at", if (m.updatedAt > m.createdAt) m.updatedAt else 0L)
        add("user", senderJson(m.senderId))
        if (m.reqId.isNotEmpty()) addProperty("request_id", m.reqId)
        addProperty("parent_message_id", m.parentId)
        addProperty("is_reply_to_channel", m.replyToChannel)
        addProperty("push_option", m.pushOption)
        add("sorted_metaarray", JsonArray().also { a ->
            m.meta.forEach { (k, v) -> a.add(JsonObject().apply { addProperty("key", k); add("value", strArray(v)) }) }
        })
        add("translations", JsonObject().also { t -> m.translations.forEach { (k, v) -> t.addProperty(k, v) } })
        val replies = messages.filter { it.parentId == m.id }
        if (replies.isNotEmpty()) add("thread_info", JsonObject().apply {
            addProperty("reply_count", replies.size)
            addProperty("last_replied_at", replies.last().createdAt)
            addProperty("updated_at", replies.last().createdAt)
            add("most_replies", JsonArray().also { a -> replies.map { it.senderId }.distinct().forEach { a.add(senderJson(it)) } })
        })
        m.file?.let { f ->
            add("file", f.deepCopy().apply { addProperty("data", m.data); remove("thumbnails"); remove("require_auth") })
            add("thumbnails", f.get("thumbnails"))
            add("require_auth", f.get("require_auth"))
        }
    }

    fun channelJson(c: Channel, viewer: String): JsonObject = JsonObject().apply {
        addProperty("channel_url", c.url)
        addProperty("channel_type", "group")
        addProperty("name", c.name)
        addProperty("custom_type", c.customType)
        addProperty("data", c.data)
        addProperty("cover_url", "")
        addProperty("created_at", c.createdAtSec)
        addProperty("is_distinct", false)
        addProperty("is_super", false)
        addProperty("is_public", false)
        addProperty("freeze", false)
        addProperty("member_count", c.members.size)
        addProperty("joined_member_count", c.members.size)
        add("members", JsonArray().also { a ->
            c.members.mapNotNull { users[it] }.forEach { a.add(userJson(it).apply { addProperty("state", "joined") }) }
        })
        addProperty("member_state", "joined")
        // The viewer's role, hidden state and push trigger option are fixed at these values here,
        // and user.pushTriggerOption set via push_preference does not reach this JSON, while the
        // real server returns each member's own settings.
        addProperty("my_role", "none")
        addProperty("hidden_state", "unhidden")
        addProperty("push_trigger_option", "default")
        addProperty("unread_message_count", unread(c, viewer))
        // Mentions are never counted, so this stays 0 even when a message mentions the viewer;
        // only unread_message_count is computed.
        addProperty("unread_mention_count", 0)
        addProperty("my_last_read", c.lastRead[viewer] ?: 0L)
        add("read_receipt", JsonObject().also { r -> c.members.forEach { r.addProperty(it, c.lastRead[it] ?: 0L) } })
        lastMessage(c)?.let { add("last_message", msgJson(it)) }
    }

    companion object {
        fun load(path: String) = ChatState(JsonParser.parseString(File(path).readText()).asJsonObject)
        fun strArray(v: Collection<String>) = JsonArray().also { a -> v.forEach { a.add(it) } }
    }
}

fun JsonObject.str(key: String, default: String = ""): String =
    get(key)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() } ?: default

fun JsonObject.arr(key: String): JsonArray = (get(key) as? JsonArray) ?: JsonArray()
