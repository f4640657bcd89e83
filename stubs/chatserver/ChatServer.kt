// Stands in for the chat server: serves the REST paths and the websocket commands that the app
// sends, on loopback, from the in-memory ChatState. Start: ChatServerKt PORT SEED_FILE.
package chatserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ChatServer(private val state: ChatState) : Dispatcher() {
    /** Open, logged-in sockets and their user ids; guarded by the state's lock. */
    private val sockets = mutableMapOf<WebSocket, String>()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) {
            return MockResponse().withWebSocketUpgrade(Socket(request))
        }
        val result = try {
            synchronized(state) { 200 to rest(request) }
        } catch (e: ChatError) {
            400 to error(e.code, e.message)
        } catch (e: Exception) {
            400 to error(400100, e.toString())
        }
        return MockResponse().setResponseCode(result.first)
            .setHeader("Content-Type", "application/json; charset=utf-8").setBody(result.second.toString())
    }

    private fun error(code: Int, message: String?) = JsonObject().apply {
        addProperty("error", true)
        addProperty("code", code)
        addProperty("message", message ?: "")
    }

    // ---------------------------------------------------------------- REST
    private fun rest(request: RecordedRequest): JsonObject {
        val url = request.requestUrl!!
        // The client's calls for itself come under /sdk; they take the same paths.
        val seg = url.pathSegments.filter { it.isNotEmpty() }.let { if (it.firstOrNull() == "sdk") it.drop(1) else it }
        val text = request.body.readUtf8()
        val body = if (text.trimStart().startsWith("{")) JsonParser.parseString(text).asJsonObject else JsonObject()
        url.queryParameterNames.forEach { if (!body.has(it)) body.addProperty(it, url.queryParameter(it)) }
        val method = request.method ?: "GET"
        // The platform's deletion of a channel names no caller.
        if (method == "DELETE" && seg.size == 2 && seg[0] == "group_channels") return deleteChannel(state.channel(seg[1]))
        // The caller: a session key from LOGI in any header, else the user named by the path or body.
        val user = request.headers.firstNotNullOfOrNull { state.sessionKeys[it.second] }?.let { state.users[it] }
            ?: state.users[if (seg.firstOrNull() == "users") seg.getOrElse(1) { "" } else body.str("user_id")]
            ?: throw ChatError(400108, "Not authorized")
        if (seg.firstOrNull() == "users") {
            if (seg.getOrNull(1) != user.id) throw ChatError(400108, "Not authorized for ${seg.getOrNull(1)}")
            return users(method, seg.drop(2), body, user, url)
        }
        if (seg.firstOrNull() != "group_channels" || seg.size < 2) throw ChatError(400201, "Unknown path ${url.encodedPath}")
        val c = state.member(seg[1], user)
        val rest = seg.drop(2)
        return when {
            rest.isEmpty() -> state.channelJson(c, user.id)
            rest == listOf("messages") && method == "POST" -> {
                val m = state.addMessage(c, user.id, body, body.str("message_type", "MESG"))
                push(c, user.id, m.type + state.msgJson(m))
                state.msgJson(m)
            }
            rest == listOf("messages") -> messageList(c, url, body)
            rest == listOf("messages", "changelogs") -> {
                val since = changeTs(body)
                val updated = state.messages.filter { it.channelUrl == c.url && it.updatedAt > since && it.updatedAt > it.createdAt }
                changelog(updated.map { state.msgJson(it) })
            }
            // Poll changelogs always come back empty here, because this server keeps no polls,
            // while the real server reports the polls that changed after the token.
            rest == listOf("polls", "changelogs") -> changelog(emptyList())
            rest.size == 3 && rest[0] == "messages" && rest[2] == "translation" -> {
                val m = state.message(c, rest[1].toLong())
                body.arr("target_langs").forEach { state.translate(m, it.asString) }
                state.msgJson(m)
            }
            else -> throw ChatError(400201, "Unknown path ${url.encodedPath}")
        }
    }

    /** Drops the channel and its messages, and tells its members' open sockets (SYEV, category 12000: deleted). */
    private fun deleteChannel(c: Channel): JsonObject {
        state.channels.remove(c.url)
        state.messages.removeAll { it.channelUrl == c.url }
        push(c, null, "SYEV" + JsonObject().apply {
            addProperty("cat", 12000)
            addProperty("channel_url", c.url)
            addProperty("channel_type", "group")
            addProperty("ts", state.now())
        })
        return JsonObject()
    }

    private fun users(method: String, rest: List<String>, body: JsonObject, user: User, url: HttpUrl): JsonObject = when {
        rest.isEmpty() -> {
            if (method != "GET") {
                body.get("nickname")?.takeIf { !it.isJsonNull }?.let { user.nickname = it.asString }
                body.get("profile_url")?.takeIf { !it.isJsonNull }?.let { user.profileUrl = it.asString }
            }
            state.userJson(user)
        }
        rest == listOf("my_group_channels") -> {
            val list = myChannels(user).filter { body.str("show_empty", "true") == "true" || state.lastMessage(it) != null }
            val from = body.str("token").toIntOrNull() ?: 0
            val limit = body.str("limit").toIntOrNull() ?: 20
            val page = list.drop(from).take(limit)
            JsonObject().apply {
                add("channels", JsonArray().also { a -> page.forEach { a.add(state.channelJson(it, user.id)) } })
                addProperty("next", if (from + limit < list.size) (from + limit).toString() else "")
                addProperty("ts", state.now())
            }
        }
        rest == listOf("my_group_channels", "changelogs") -> {
            val since = changeTs(body)
            changelog(myChannels(user).filter { it.updatedAt > since }.map { state.channelJson(it, user.id) })
        }
        rest == listOf("session_key") && method == "POST" -> {
            if (body.str("access_token") != user.accessToken) throw ChatError(400302, "Invalid access token")
            JsonObject().apply { addProperty("key", state.login(user)); add("services", ChatState.strArray(listOf("chat"))) }
        }
        rest == listOf("push_preference") -> {
            if (method != "GET") user.pushTriggerOption = body.str("push_trigger_option", user.pushTriggerOption)
            JsonObject().apply { addProperty("push_trigger_option", user.pushTriggerOption) }
        }
        rest.firstOrNull() == "push" -> {
            val token = body.str("gcm_reg_token")
            if (method == "POST") {
                if (body.str("is_unique") == "true") user.pushTokens.clear()
                user.pushTokens.add(token)
            } else {
                user.pushTokens.clear()
            }
            JsonObject().apply {
                addProperty("token", token)
                addProperty("type", "gcm")
                add("user", state.userJson(user))
                add("tokens", ChatState.strArray(user.pushTokens))
            }
        }
        else -> throw ChatError(400201, "Unknown path ${url.encodedPath}")
    }

    private fun myChannels(user: User) = state.channels.values.filter { user.id in it.members }
        .sortedByDescending { state.lastMessage(it)?.createdAt ?: (it.createdAtSec * 1000) }

    private fun changeTs(body: JsonObject) = body.str("token").toLongOrNull() ?: body.str("change_ts").toLongOrNull() ?: 0L

    /** A changelog answer: what changed after change_ts (or the token, itself a timestamp); nothing is ever deleted. */
    private fun changelog(items: List<JsonObject>) = JsonObject().apply {
        // The deleted list is always empty and has_more always false, so one call returns every
        // change; the real server also lists deleted items and can page them.
        add("updated", JsonArray().also { a -> items.forEach { a.add(it) } })
        add("deleted", JsonArray())
        addProperty("has_more", false)
        addProperty("next", state.now().toString())
        addProperty("ts", state.now())
    }

    /** Messages before/after message_ts (or message_id), filtered as MessageListRequest asks. */
    private fun messageList(c: Channel, url: HttpUrl, body: JsonObject): JsonObject {
        fun values(name: String) = url.queryParameterValues(name).filterNotNull().flatMap { it.split(",") }.filter { it.isNotEmpty() && it != "*" }
        val ts = body.str("message_id").toLongOrNull()?.let { state.message(c, it).createdAt }
            ?: body.str("message_ts").toLongOrNull() ?: Long.MAX_VALUE
        val parent = body.str("parent_message_id").toLongOrNull() ?: 0L
        val replyType = body.str("include_reply_type", "none").lowercase()
        val customTypes = values("custom_types")
        val senders = values("sender_ids")
        val type = body.str("message_type")
        val include = body.str("include") == "true"
        val all = state.messages.filter {
            it.channelUrl == c.url &&
                (if (parent > 0) it.parentId == parent else it.parentId == 0L || replyType == "all" ||
                    replyType == "only_reply_to_channel" && it.replyToChannel) &&
                (type.isEmpty() || it.type == type) &&
                (customTypes.isEmpty() || it.customType in customTypes) &&
                (senders.isEmpty() || it.senderId in senders)
        }.sortedBy { it.createdAt }
        val prev = all.filter { it.createdAt < ts || include && it.createdAt == ts }.takeLast(body.str("prev_limit").toIntOrNull() ?: 0)
        val nextAll = all.filter { it.createdAt > ts }
        val next = nextAll.take(body.str("next_limit").toIntOrNull() ?: 0)
        val list = (prev + next).let { if (body.str("reverse") == "true") it.reversed() else it }
        return JsonObject().apply {
            add("messages", JsonArray().also { a -> list.forEach { a.add(state.msgJson(it)) } })
            if (body.str("checking_has_next") == "true") addProperty("has_next", nextAll.size > next.size)
        }
    }

    /** Sends a frame to the open sockets of the channel's members, leaving out one user or one socket. */
    private fun push(c: Channel, exceptUser: String?, frame: String, exceptSocket: WebSocket? = null) {
        sockets.filter { it.value in c.members && it.value != exceptUser && it.key != exceptSocket }
            .keys.forEach { it.send(frame + "\n") }
    }

    // ---------------------------------------------------------------- websocket
    private inner class Socket(private val request: RecordedRequest) : WebSocketListener() {
        private fun header(suffix: String) = request.headers.firstOrNull { it.first.endsWith(suffix, true) }?.second

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(state) {
            // A session key (the client's *-WS-AUTH header) or the user_id param with its access token
            // (its *-WS-TOKEN header).
            val key = header("-WS-AUTH")
            // A session key passes whenever it is still in sessionKeys, since keys here never
            // expire or get revoked; the expired-key error is sent only for keys this process
            // never issued.
            val user = if (key != null) state.sessionKeys[key]?.let { state.users[it] }
                else state.users[request.requestUrl?.queryParameter("user_id") ?: ""]
                    ?.takeIf { it.accessToken == (header("-WS-TOKEN") ?: "") }
            if (user == null) {
                send(webSocket, "LOGI", error(if (key != null) 400309 else 400302,
                    if (key != null) "Session key expired" else "Invalid access token"))
            } else {
                sockets[webSocket] = user.id
                send(webSocket, "LOGI", login(user, key ?: state.login(user)))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = text.split("\n").filter { it.length >= 4 }.forEach { line ->
            synchronized(state) {
                val body = line.substring(4).let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it).asJsonObject }
                try {
                    command(webSocket, line.substring(0, 4), body)
                } catch (e: ChatError) {
                    send(webSocket, "EROR", error(e.code, e.message).withReq(body))
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(state) { sockets.remove(webSocket) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(state) { sockets.remove(webSocket) }
        }
    }

    private fun command(ws: WebSocket, type: String, body: JsonObject) {
        if (type == "PING") return send(ws, "PONG", JsonObject().apply { addProperty("sts", state.now()); addProperty("ts", state.now()) })
        val user = sockets[ws]?.let { state.users[it] } ?: throw ChatError(400108, "Not logged in")
        when (type) {
            "LOGI" -> {
                if (body.str("token") != user.accessToken) throw ChatError(400302, "Invalid access token")
                send(ws, "LOGI", login(user, state.login(user)).withReq(body))
            }
            "MESG", "FILE" -> {
                val c = state.member(body.str("channel_url"), user)
                val m = state.addMessage(c, user.id, body, type)
                send(ws, type, state.msgJson(m).withReq(body))
                push(c, null, type + state.msgJson(m), ws)
            }
            "MEDI", "FEDI" -> {
                val c = state.member(body.str("channel_url"), user)
                val m = state.message(c, body.get("msg_id").asLong)
                if (type == "MEDI" && body.has("message")) m.text = body.str("message")
                if (body.has("data")) m.data = body.str("data")
                if (body.has("custom_type")) m.customType = body.str("custom_type")
                val meta = body.getAsJsonObject("metaarray")
                meta?.let { state.applyMeta(m, it.arr("array"), it.str("mode", "add") == "add") }
                m.updatedAt = state.now()
                c.updatedAt = m.updatedAt
                send(ws, type, state.msgJson(m).withReq(body))
                push(c, null, type + state.msgJson(m), ws)
                // A reaction is a meta array holding the reacting user's id: it is also told as a reaction event.
                meta?.arr("array")?.map { it.asJsonObject }?.filter { it.arr("value").map { v -> v.asString } == listOf(user.id) }?.forEach {
                    push(c, null, "MRCT" + JsonObject().apply {
                        addProperty("channel_url", c.url)
                        addProperty("channel_type", "group")
                        addProperty("msg_id", m.id)
                        addProperty("key", it.str("key"))
                        addProperty("user_id", user.id)
                        addProperty("operation", if (meta.str("mode", "add") == "add") "ADD" else "DELETE")
                        addProperty("updated_at", m.updatedAt)
                    }, ws)
                }
            }
            "READ" -> {
                val c = state.member(body.str("channel_url"), user)
                val ts = state.now()
                c.lastRead[user.id] = ts
                c.updatedAt = ts
                val read = JsonObject().apply {
                    addProperty("channel_url", c.url)
                    addProperty("channel_type", "group")
                    add("user", state.userJson(user))
                    addProperty("ts", ts)
                }
                push(c, null, "READ$read", ws)
                send(ws, "READ", read.withReq(body))
            }
            else -> throw ChatError(400100, "Unknown command $type")
        }
    }

    private fun login(user: User, key: String) = state.userJson(user).apply {
        addProperty("key", key)
        add("services", ChatState.strArray(listOf("chat")))
        addProperty("login_ts", state.now())
        addProperty("ping_interval", 15)
        addProperty("pong_timeout", 5)
        add("reconnect", JsonObject().apply {
            addProperty("interval", 3); addProperty("max_interval", 20); addProperty("mul", 2); addProperty("retry_cnt", -1)
        })
        addProperty("max_unread_cnt_on_super_group", 100)
        add("app_info", JsonObject().apply { add("services", ChatState.strArray(listOf("chat"))); addProperty("use_stats", false) })
    }

    private fun JsonObject.withReq(request: JsonObject) = apply {
        addProperty("req_id", request.str("req_id"))
    }

    private fun send(ws: WebSocket, type: String, json: JsonObject) {
        ws.send(type + json + "\n")
    }
}

fun main(args: Array<String>) {
    require(args.size == 2) { "usage: ChatServerKt PORT SEED_FILE" }
    java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
    val server = MockWebServer()
    server.dispatcher = ChatServer(ChatState.load(args[1]))
    server.start(InetAddress.getLoopbackAddress(), args[0].toInt())
    println("chat server stand-in: http://localhost:${server.port} and ws://localhost:${server.port}")
    CountDownLatch(1).await()
}
