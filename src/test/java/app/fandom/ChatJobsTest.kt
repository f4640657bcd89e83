/*
 * Drives MainActivity's chat method channel under Robolectric, while a MockWebServer serves the
 * app's chat traffic. The server's ChatServer dispatcher reads and changes one shared ChatState.
 * start clears the ChatClient singleton and builds a new activity for each test. call sends a
 * method and drains the main looper until its Reply is answered, and event picks out the calls the
 * app makes toward Dart. The first test creates the server and its state, and later tests reuse
 * them. A change one test makes on the server, such as a nickname or a membership, is still there
 * for the next. stop shuts the server after the last test.
 */
package app.fandom

import android.os.Looper
import app.chat.ChatClient
import app.connection.state.InternalDisconnectedState
import app.connection.state.LoggedInState
import app.concurrency.Either
import app.config.MessageListParams
import app.message.send.MessageRepository
import app.sync.MessageChangeLogsResult
import app.sync.TokenDataSource
import chatserver.Channel
import chatserver.ChatServer
import chatserver.ChatState
import groupchannel.ChannelSortOrder
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/** Each chat job through MainActivity, against the chat server stand-in at the settings' host. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    companion object {
        /**
         * Static, so the port is bound once for the class; null tells start that no test has
         * created the server yet.
         */
        private var server: MockWebServer? = null
        /**
         * The same object the dispatcher serves from, so tests can read or edit what the server
         * holds; reads that race the server thread take its lock.
         */
        private lateinit var state: ChatState

        /**
         * Runs once after every test of the class; the safe call covers a run in which no test
         * reached start.
         */
        @AfterClass
        @JvmStatic
        fun stop() {
            server?.shutdown()
        }
    }

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * Every method and argument pair the activity sends toward Dart, in arrival order, guarded by
     * its own lock. JUnit makes a new instance per test, so the list starts empty in each test.
     */
    private val events = mutableListOf<Pair<String, Any?>>()

    /**
     * Records how the app answered one call. done is volatile because the answer may be set on
     * another thread while idleUntil polls it. replies counts success and error answers only, so a
     * test can check that exactly one came.
     */
    private class Reply : MethodChannel.Result {
        @Volatile var done = false
        var value: Any? = null
        var code: String? = null
        var replies = 0

        override fun success(result: Any?) { value = result; done = true; replies++ }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { code = errorCode; done = true; replies++ }
        override fun notImplemented() { code = "notImplemented"; done = true }
    }

    /**
     * Order matters. The singleton is cleared and the network marked online before setup, so the
     * activity starts a new SDK that sees connectivity. The server is started after setup because
     * its port comes from the activity's string resources.
     */
    @Before
    fun start() {
        // Each test starts the app anew, as a new process would: a new SDK over a new local cache.
        ReflectionHelpers.setField(ChatClient, "main", null)
        giveValidatedNetwork()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Only the first test loads the seed and starts the server; later tests reuse both as
        // earlier tests left them.
        if (server == null) {
            state = ChatState.load("stubs/chatserver/seed.json")
            server = MockWebServer().apply {
                dispatcher = ChatServer(state)
                // Binds the loopback address at the port of chat_api_host, so the app's configured
                // host reaches this server.
                start(InetAddress.getLoopbackAddress(), URI(activity.getString(R.string.chat_api_host)).port)
            }
        }
        // Set after setup, so calls the activity made toward Dart while starting are not recorded.
        activity.flutterEngine!!.dartExecutor.listener = { _, method, arguments -> synchronized(events) { events += method to arguments } }
    }

    /**
     * Alternates running what is queued on the main looper with checking done, sleeping 20 ms
     * between rounds so background threads can progress. It returns false on timeout instead of
     * failing, so idleUntil(2) { false } works as a fixed two-second wait.
     */
    private fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Sends the pairs as one argument map on the channel named by chat_channel and waits up to 10
     * seconds. On timeout the Reply comes back with value and code still null, so the caller's
     * assertions fail rather than this call.
     */
    private fun call(method: String, vararg arguments: Pair<String, Any?>): Reply {
        val reply = Reply()
        activity.flutterEngine!!.dartExecutor.call(activity.getString(R.string.chat_channel), method, mapOf(*arguments), reply)
        idleUntil { reply.done }
        return reply
    }

    /**
     * Returns the arguments of the oldest recorded event with that method that passes match, or
     * null after 10 seconds. A test that needs a later event of a kind already seen must clear
     * events first.
     */
    private fun event(method: String, match: (Any?) -> Boolean = { true }): Any? {
        var found: Any? = null
        idleUntil { synchronized(events) { found = events.firstOrNull { it.first == method && match(it.second) }?.second }; found != null }
        return found
    }

    /**
     * Uses the token-<userId> access token, which the server accepts. The nickname and image are
     * the ones the server currently holds for the user, so connecting leaves the profile as it is.
     */
    private fun connect(userId: String) =
        call("connect", "userId" to userId, "accessToken" to "token-$userId", "fcmToken" to "fcm-$userId",
            "nickname" to state.users[userId]!!.nickname, "profileImageUrl" to state.users[userId]!!.profileUrl)

    /** The channels listed: the first page comes as channel collection events, the next ones as loadMoreChannel replies. */
    private fun loadChannels(count: Int): Set<Any?> {
        val urls = mutableSetOf<Any?>()
        idleUntil {
            // Rescans every channelCollection event on each round; the set keeps a URL seen in
            // both events and replies from counting twice.
            synchronized(events) { events.filter { it.first.startsWith("channelCollection") }.forEach { e -> (e.second as List<*>).forEach { urls += (it as Map<*, *>)["channelUrl"] } } }
            // Asks for the next page only while short. call runs its own nested idleUntil, and the
            // set is returned even if count is never reached, leaving the caller's assertion to
            // fail.
            if (urls.size < count) call("loadMoreChannel").value?.let { (it as List<*>).forEach { c -> urls += (c as Map<*, *>)["channelUrl"] } }
            urls.size >= count
        }
        return urls
    }

    /** Connects, opens the channel list and the main channel's messages. */
    private fun openMainChannel(userId: String, isArtist: Boolean = false): Map<*, *> {
        assertEquals(true, connect(userId).value)
        call("createChannelCollection", "pushAgree" to true)
        // Waits for one listed channel for fan1 and two for anyone else, and requires luna-main
        // among them.
        assertTrue("luna-main" in loadChannels(if (userId == "fan1") 1 else 2))
        assertEquals(true, call("createMessageCollection", "channelUrl" to "luna-main", "isArtist" to isArtist).value)
        // The initialMessage reply carries the channel under groupChannel. The
        // messageCollectionInitial event is awaited too, so the collection is live before the test
        // goes on.
        val initial = call("initialMessage", "channelUrl" to "luna-main").value as Map<*, *>
        assertNotNull(event("messageCollectionInitial"))
        return initial
    }

    /**
     * Posts straight to the server's REST endpoint, outside the app, so the message reaches the
     * app as another user's message would; every such message has custom type artist.
     */
    private fun postAs(userId: String, text: String, channelUrl: String = "luna-main") {
        val body = """{"user_id": "$userId", "message": "$text", "custom_type": "artist"}""".toRequestBody("application/json".toMediaType())
        OkHttpClient().newCall(Request.Builder().url(server!!.url("/group_channels/$channelUrl/messages")).post(body).build()).execute().close()
    }

    /**
     * The newest server message with that text, or null, read under the state lock since the
     * server thread appends to the list.
     */
    private fun serverMessage(text: String) = synchronized(state) { state.messages.lastOrNull { it.text == text } }

    @Test
    fun connectUpdatesProfileAndRegistersPushToken() {
        val reply = call("connect", "userId" to "fan2", "accessToken" to "token-fan2", "fcmToken" to "fcm-2",
            "nickname" to "Jun Lee", "profileImageUrl" to "http://localhost/jun.png")
        assertEquals(true, reply.value)
        assertTrue(idleUntil { "fcm-2" in state.users["fan2"]!!.pushTokens })
        assertEquals("Jun Lee", state.users["fan2"]!!.nickname)
        assertEquals(true, call("reconnect", "userId" to "fan2", "accessToken" to "token-fan2").value)
        assertEquals(true, call("setBadgeCount", "count" to 3).value)
    }

    @Test
    fun refusedPushTokenIsTheOnlyReply() {
        // Keeps the ChatServer dispatcher so every request except the push token registration
        // still reaches it, and so finally can restore it for the tests that share this server.
        val chat = server!!.dispatcher
        server!!.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.method == "POST" && "/push/gcm" in request.path!!) MockResponse().setResponseCode(400)
                    .setBody("""{"error": true, "code": 400100, "message": "Refused"}""") else chat.dispatch(request)
        }
        try {
            // Unchanged profile, then a changed one: each connect answers once, with the token's error.
            for (nickname in listOf(state.users["fan1"]!!.nickname, "Mika New")) {
                val reply = call("connect", "userId" to "fan1", "accessToken" to "token-fan1", "fcmToken" to "fcm-x",
                    "nickname" to nickname, "profileImageUrl" to state.users["fan1"]!!.profileUrl)
                // Waits at most 3 seconds for an error code. A replies count of 1 shows that no
                // success answer followed the error.
                idleUntil(3) { reply.code != null }
                assertEquals("400100", reply.code)
                assertEquals(1, reply.replies)
            }
        } finally {
            server!!.dispatcher = chat
        }
    }

    @Test
    fun connectionComesBackWithTheAppInTheForeground() {
        assertEquals(true, connect("fan1").value)
        // This local state shadows the companion's: it is the connection manager's reference to
        // its current connection state, read again on every poll.
        val state = ChatClient.chatMain.connectionManager!!.stateReference
        // Pausing and stopping the activity puts the app in the background. The SDK must then drop
        // its connection, and log in again once the activity is started and resumed.
        controller.pause().stop()
        assertTrue(idleUntil { state.get() is InternalDisconnectedState })
        controller.start().resume()
        assertTrue(idleUntil { state.get() is LoggedInState })
    }

    @Test
    fun wrongAccessTokenIsRefused() {
        // Only the access token differs from the connect helper's; push token, nickname and image
        // are empty.
        val reply = call("connect", "userId" to "fan1", "accessToken" to "wrong", "fcmToken" to "", "nickname" to "", "profileImageUrl" to "")
        assertEquals("SENDBIRD_ERROR", reply.code)
    }

    @Test
    fun channelCollectionListsTheUsersChannelsAndDropsADeletedOne() {
        // Added on the server before connect, with fan2 as its only member, so fan2's listing
        // holds three channels.
        synchronized(state) { state.channels["jun-room"] = Channel("jun-room", "Jun", "", "{}", 0, mutableListOf("fan2")) }
        connect("fan2")
        assertEquals(true, call("createChannelCollection", "pushAgree" to false).value)
        assertEquals(setOf("luna-main", "luna-sub", "jun-room"), loadChannels(3))

        // A REST delete made outside the app, which the app learns of through
        // channelCollectionDeleted carrying the deleted URLs.
        OkHttpClient().newCall(Request.Builder().url(server!!.url("/group_channels/jun-room")).delete().build()).execute().close()
        assertEquals(listOf("jun-room"), event("channelCollectionDeleted"))
        // Gone from the collection's list, which the handler's lookups search, and from a new listing.
        assertEquals("error", call("sendMessage", "text" to "Hi", "channelUrl" to "jun-room", "isArtist" to false).code)
        assertEquals(true, call("closeGroupChannelCollection").value)
        // Drops the old channelCollection events that still list jun-room, so loadChannels counts
        // only the new listing.
        synchronized(events) { events.clear() }
        call("createChannelCollection", "pushAgree" to false)
        assertEquals(setOf("luna-main", "luna-sub"), loadChannels(2))
    }

    @Test
    fun messageCollectionShowsArtistMessagesAndPushesNewOnes() {
        // artist1's message then arrives twice: as messageAdded, whose argument is a list of
        // message maps, and as inAppMessagePush. The push's sender name comes from the server's
        // profile for artist1.
        val initial = openMainChannel("fan1")
        assertEquals("luna-main", (initial["groupChannel"] as Map<*, *>)["channelUrl"])
        postAs("artist1", "Live now")
        val added = event("messageAdded") { (it as List<*>).any { m -> (m as Map<*, *>)["message"] == "Live now" } }
        assertNotNull(added)
        val push = event("inAppMessagePush") { ((it as Map<*, *>)["message"] as Map<*, *>)["message"] == "Live now" } as Map<*, *>
        assertEquals("Luna", (push["sender"] as Map<*, *>)["name"])
        // loadPreviousMessage is only checked to reply with a list. Closing with markAsRead must
        // also make the app send markAsReadChannel.
        assertTrue(call("loadPreviousMessage").value is List<*>)
        assertEquals(true, call("closeMessageCollection", "markAsRead" to true, "channelUrl" to "luna-main").value)
        assertNotNull(event("markAsReadChannel"))
    }

    @Test
    fun openingAnotherChannelStopsTheFirstOnesEvents() {
        openMainChannel("fan2")
        // Cleared so the messageCollectionInitial awaited next belongs to luna-sub, not luna-main.
        synchronized(events) { events.clear() }
        assertEquals(true, call("createMessageCollection", "channelUrl" to "luna-sub", "isArtist" to false).value)
        call("initialMessage", "channelUrl" to "luna-sub")
        assertNotNull(event("messageCollectionInitial"))
        // Main only is posted first. After Sub only arrives, two more seconds give any luna-main
        // delivery time to show up before the check that none did.
        postAs("artist1", "Main only")
        postAs("artist1", "Sub only", "luna-sub")
        assertNotNull(event("messageAdded") { (it as List<*>).any { m -> (m as Map<*, *>)["message"] == "Sub only" } })
        idleUntil(2) { false }
        synchronized(events) { assertTrue(events.none { it.first == "messageAdded" && "Main only" in it.second.toString() }) }
    }

    @Test
    fun artistMessageIsForwardedToSubChannelsAndTagged() {
        // Opened as artist1 with isArtist true, so the sent message carries the artist custom
        // type.
        openMainChannel("artist1", isArtist = true)
        val sent = call("sendMessage", "text" to "Tour dates", "channelUrl" to "luna-main", "isArtist" to true,
            "subChannelUrls" to listOf("luna-sub")).value as Map<*, *>
        assertEquals("artist", sent["customType"])
        // Forwarding finishes after the reply, so the test polls until the newest server copy of
        // the text is in luna-sub.
        assertTrue(idleUntil { serverMessage("Tour dates")?.channelUrl == "luna-sub" })
        val forwarded = serverMessage("Tour dates")!!
        val original = state.messages.first { it.text == "Tour dates" && it.channelUrl == "luna-main" }
        // The main copy's sub_channel_message_id meta array must come to hold an entry containing
        // the forwarded copy's id.
        assertTrue(idleUntil { original.meta["sub_channel_message_id"]?.any { it.contains(forwarded.id.toString()) } == true })
        // A call with url instead of text sends a file message, and its reply carries the url
        // back.
        val file = call("sendMessage", "url" to "http://localhost/poster.jpg", "channelUrl" to "luna-main", "isArtist" to true).value as Map<*, *>
        assertEquals("http://localhost/poster.jpg", file["url"])
    }

    @Test
    fun failedMessageIsResentOrDeleted() {
        openMainChannel("fan2")
        // The collection refreshes its channel once after loading; a non-member would lose it.
        idleUntil(2) { false }
        // With fan2 out of the members, the server refuses both sends. Only the first refusal's
        // error code is checked, and membership is restored before the resend.
        state.channels["luna-main"]!!.members.remove("fan2")
        assertEquals("400201", call("sendMessage", "text" to "Lost one", "channelUrl" to "luna-main", "isArtist" to false).code)
        call("sendMessage", "text" to "Lost two", "channelUrl" to "luna-main", "isArtist" to false)
        state.channels["luna-main"]!!.members.add("fan2")
        // Reads the request id the app gave a failed message from its messageAdded event;
        // resendMessage and deleteFailedMessage both take this id.
        fun failedRequestId(text: String): String {

            // A failed message reaches Dart as added, with its request id for a resend.
            val update = event("messageAdded") { (it as List<*>).any { m -> (m as Map<*, *>)["message"] == text && m["sendingStatus"] == "FAILED" } }
            return ((update as List<*>).first { (it as Map<*, *>)["message"] == text } as Map<*, *>)["requestId"] as String
        }
        val resent = call("resendMessage", "requestId" to failedRequestId("Lost one"), "channelUrl" to "luna-main", "isArtist" to false)
        assertEquals("Lost one", (resent.value as Map<*, *>)["message"])
        // The resent message must now exist on the server.
        assertNotNull(serverMessage("Lost one"))
        val second = failedRequestId("Lost two")
        // A delete answers with the request id. A second delete of the same id answers error
        // because the failed message is already gone.
        assertEquals(second, call("deleteFailedMessage", "requestId" to second).value)
        assertEquals("error", call("deleteFailedMessage", "requestId" to second).code)
    }

    @Test
    fun reactionsAreMetaArraysOfUserIds() {
        openMainChannel("fan1")
        // On the server, a reaction is a meta array under the emoji key that holds the ids of the
        // users who reacted.
        val added = call("addReaction", "messageId" to 3000000001L, "emojiKey" to "fire", "channelUrl" to "luna-main", "isDetail" to false).value as Map<*, *>
        assertEquals("ADD", added["operation"])
        assertEquals(listOf("fan1"), state.messages.first { it.id == 3000000001L }.meta["fire"])
        val deleted = call("deleteReaction", "messageId" to 3000000001L, "emojiKey" to "fire", "channelUrl" to "luna-main", "isDetail" to false).value as Map<*, *>
        assertEquals("DELETE", deleted["operation"])
        // After the delete the key may hold an empty list or be gone; the elvis treats both as
        // empty.
        assertEquals(emptyList<String>(), state.messages.first { it.id == 3000000001L }.meta["fire"] ?: emptyList<String>())
    }

    @Test
    fun changelogReportsAnUpdateTheListNoLongerTakesAsDeleted() {
        openMainChannel("fan1")
        // The reaction updates artist1's message on the server, which is the change the changelog
        // then reports.
        call("addReaction", "messageId" to 3000000001L, "emojiKey" to "fire", "channelUrl" to "luna-main", "isDetail" to false)
        val main = ChatClient.chatMain
        // Works below the method channel: the channel comes from the running SDK's cache, and
        // MessageRepository is built from it and the params directly.
        val channel = main.channelManager.cacheManager.getChannelFromCache("luna-main")!!
        // A list of fan1's own messages does not take the artist's message that the reaction updated.
        val params = MessageListParams().apply { hintFilters = listOf("fan1") }
        val result = CompletableFuture<MessageChangeLogsResult>()
        // The token source supplies no token and a default timestamp of 1. The callback only
        // completes the future on Either.Success, and the get below waits at most 10 seconds.
        MessageRepository(main.context, channel, params, main.channelManager, channel.messageManager).requestChangeLogs(object : TokenDataSource {
            override fun getToken(): String? = null
            override fun getDefaultTimestamp() = 1L
            override fun clearToken() {}
        }) { result.complete((it as Either.Success).value) }
        val changes = result.get(10, TimeUnit.SECONDS)
        assertFalse(changes.updatedMessages.any { it.messageId == 3000000001L })
        assertTrue(3000000001L in changes.deletedMessageIds)
    }

    @Test
    fun messageIsTranslated() {
        openMainChannel("fan1")
        val reply = call("translateMessage", "messageId" to 3000000001L, "targetLanguage" to "ja", "channelUrl" to "luna-main", "isDetail" to false)
        // The reply is the translation the server returns, here the message's text prefixed with
        // [ja].
        assertEquals("[ja] Hello everyone!", reply.value)
    }

    @Test
    fun threadRepliesAreLoadedByParentAndCleared() {
        openMainChannel("fan1")
        // Loads the replies in the thread of that parent, from timestamp 0.
        val replies = call("getMessagesByParentMessageId", "parentMessageId" to 3000000001L, "timestamp" to 0L).value as List<*>
        assertTrue(replies.any { (it as Map<*, *>)["message"] == "Hi Luna!" })
        // With isDetail true, the message is looked up in the thread list just loaded. After
        // clearMessageDetailList empties that list, the same call answers error.
        val inThread = call("addReaction", "messageId" to 3000000002L, "emojiKey" to "like", "channelUrl" to "luna-main", "isDetail" to true)
        assertEquals("ADD", (inThread.value as Map<*, *>)["operation"])
        assertEquals(true, call("clearMessageDetailList").value)
        assertEquals("error", call("addReaction", "messageId" to 3000000002L, "emojiKey" to "like", "channelUrl" to "luna-main", "isDetail" to true).code)
    }

    @Test
    fun userInfoPushPreferenceAndDeviceToken() {
        assertEquals(true, connect("fan1").value)
        // Each change is checked on the server: the new nickname, a push trigger option of off,
        // and, once deregistration arrives, no push tokens.
        assertEquals(true, call("updateUserInfo", "nickname" to "Mika M", "profileImageUrl" to "http://localhost/m.png").value)
        assertEquals("Mika M", state.users["fan1"]!!.nickname)
        assertEquals(true, call("updatePushPreference", "isOn" to false).value)
        assertEquals("off", state.users["fan1"]!!.pushTriggerOption)
        assertEquals(true, call("deleteDeviceToken").value)
        assertTrue(idleUntil { state.users["fan1"]!!.pushTokens.isEmpty() })
    }

    @Test
    fun unknownChannelAndMissingArgumentAnswerErrors() {
        assertEquals(true, connect("fan1").value)
        // An unknown channel URL answers the SDK error code. A call without parentMessageId
        // answers some error code. An unknown method answers notImplemented.
        assertEquals("SENDBIRD_ERROR", call("createMessageCollection", "channelUrl" to "nowhere", "isArtist" to false).code)
        assertNotNull(call("getMessagesByParentMessageId", "timestamp" to 0L).code)
        assertEquals("notImplemented", call("noSuchMethod").code)
    }

    @Test
    fun channelSyncTakesTheOldestChannelOfAPageAsItsReference() {
        connect("fan2")
        call("createChannelCollection", "pushAgree" to false)
        val cache = ChatClient.chatMain.channelManager.cacheManager
        // The reference is checked only after the cache reports that its channel sync is done.
        assertTrue(idleUntil { cache.isSyncCompleted() })
        val oldest = synchronized(state) {
            // The server's oldest channel is the one whose last message is earliest. A channel
            // with no message uses its creation time, turned from seconds to milliseconds so both
            // compare in one unit (createdAtSec 5 gives 5000).
            state.channels.values.filter { "fan2" in it.members }.minBy { state.lastMessage(it)?.createdAt ?: (it.createdAtSec * 1000) }
        }
        assertEquals(oldest.url, cache.getOldestSortData(ChannelSortOrder.LATEST_LAST_MESSAGE)!!.url)
    }

    @Test
    fun destroyStopsTheTypingStatusJob() {
        // Typing status jobs run on threads whose names start with cm-tss. Taking the set before
        // connect leaves out threads left by earlier tests' SDKs.
        fun typingJobs() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("cm-tss") && it.isAlive }.toSet()
        val before = typingJobs()
        assertEquals(true, connect("fan1").value)
        assertTrue(idleUntil { (typingJobs() - before).isNotEmpty() })
        val started = typingJobs() - before

        // destroy is called on the channel manager directly, and each started thread then gets up
        // to three seconds to end.
        ChatClient.chatMain.channelManager.destroy()
        started.forEach { it.join(3000) }
        assertTrue(started.none { it.isAlive })
    }
}
