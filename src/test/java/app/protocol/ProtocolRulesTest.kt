/*
 * Checks SDK rules below the chat jobs, with no server: how CommandFactory turns text frames into
 * commands, how reaction events change a message's meta arrays, and which messages
 * MessageListParams accepts. It also covers session keys, built request bodies and a failing sync
 * run. start clears the ChatClient singleton and initialises a new one whose hosts are localhost
 * port 1, and dropSdk clears it again after each test. factory is built from that instance.
 */
package app.protocol

import app.auth.LoginInfo
import app.chat.ChatClient
import app.command.AuthenticatedByApiCommand
import app.config.MessageListParams
import app.datasource.ChannelUpsertType
import app.groupchannel.ChannelType
import app.message.BaseMessage
import app.message.MessageFactories
import app.message.MessageMetaArray
import app.message.ReplyType
import app.model.ServiceType
import app.session.Session
import app.session.SessionKeyInfo
import app.session.SessionKeyPrefs
import app.session.SessionManagerImpl
import com.google.gson.JsonObject
import app.message.UploadableFileUrlInfo
import app.message.send.MessageSyncManager.SyncLifeCycleListener
import app.message.send.MessageSyncRunner
import app.state.ListenerBroadcaster
import app.sync.FetchLimitEvent
import app.sync.SyncEvent
import app.sync.SyncTrigger
import com.google.gson.JsonParser
import command.FileMessageCreateCommand
import command.ReactionCommand
import command.UserMessageUpdateCommand
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** The frame, reaction and listing rules under the chat jobs, on an SDK started as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class ProtocolRulesTest {
    /**
     * A getter, so it always reads the instance the current test's start created, never one kept
     * from before.
     */
    private val main get() = ChatClient.chatMain
    private lateinit var factory: CommandFactory

    /**
     * Also cleared after each test, so no later test starts on this one's SDK.
     */
    @After
    fun dropSdk() = ReflectionHelpers.setField(ChatClient, "main", null)

    @Before
    fun start() {
        dropSdk()
        ChatClient.init("app", RuntimeEnvironment.getApplication(), "http://localhost:1", "ws://localhost:1", true)
        factory = CommandFactory(main.context, main.currentUserManager)
    }

    /** A received MESG/MEDI frame made into its message, as ChannelManager does. */
    private fun message(frame: String): BaseMessage =
        MessageFactories.createFromCommand(main.context, main.channelManager, factory.createCommand(frame))!!

    @Test
    fun receivedFramesBecomeTheirCommandWithTheRequestId() {
        // A frame carrying only request_id is matched by it if its type waits for an ack.
        val pushed = factory.createCommand("""MESG{"msg_id":1,"request_id":"r0"}""")!!
        assertEquals("r0", pushed.requestId)
        // The payload comes out carrying req_id with the same value.
        assertTrue(pushed.payload.contains("\"req_id\":\"r0\""))
        assertNull(factory.createCommand("""MRCT{"msg_id":1,"request_id":"r0"}""")!!.requestId)

        // A truncated type, an unknown type and a PONG frame each give no command.
        assertNull(factory.createCommand("MES"))
        assertNull(factory.createCommand("""XXXX{"req_id":"r1"}"""))
        assertNull(factory.createCommand("""PONG{"ts":1}"""))
    }

    @Test
    fun reactionEventsAddOrRemoveTheUserIdUnderTheKey() {
        val m = message("""MEDI{"type":"MESG","msg_id":7,"channel_url":"luna-main","channel_type":"group","created_at":1000,
            "updated_at":2000,"user":{"user_id":"artist1"},"sorted_metaarray":[{"key":"fire","value":["fan1"]}]}""")
        // The message starts with fan1 under fire, read from sorted_metaarray, and with updated_at
        // 2000.
        assertEquals(listOf("fan1"), m.getMetaArrays(listOf("fire"))[0].getValue())

        // MRCT as stubs/chatserver/ChatServer.kt pushes it to the other members.
        fun mrct(user: String, op: String, at: Long, id: Long = 7) = (factory.createCommand(
            """MRCT{"channel_url":"luna-main","channel_type":"group","msg_id":$id,"key":"fire",
            "user_id":"$user","operation":"$op","updated_at":$at}""") as ReactionCommand).reactionEvent
        fun fire() = m.metaArrays.filter { it.getKey() == "fire" }.map { it.getValue() }

        // Adding an id already present still returns true but does not duplicate it, and updatedAt
        // moves to the event's 3000.
        assertTrue(m.applyReaction(mrct("fan2", "ADD", 3000)))
        assertTrue(m.applyReaction(mrct("fan2", "ADD", 3000)))
        assertEquals(listOf(listOf("fan1", "fan2")), fire())
        assertEquals(3000L, m.updatedAt)

        // Another message's event and one older than the message change nothing.
        assertFalse(m.applyReaction(mrct("fan3", "ADD", 4000, id = 8)))
        // 2500 is older than the message's updatedAt of 3000, so this delete is ignored.
        assertFalse(m.applyReaction(mrct("fan1", "DELETE", 2500)))
        assertEquals(listOf(listOf("fan1", "fan2")), fire())

        assertTrue(m.applyReaction(mrct("fan1", "DELETE", 4000)))
        assertEquals(listOf(listOf("fan2")), fire())
        // Removing the last id drops the fire entry altogether instead of keeping an empty list.
        assertTrue(m.applyReaction(mrct("fan2", "DELETE", 5000)))
        assertEquals(emptyList<Any>(), fire())
    }

    @Test
    fun fanListShowsArtistsMessagesAndTheFansOwn() {
        // As app/fandom/ChannelManager builds it for fan1 in a channel whose artist is artist1.
        val params = MessageListParams().apply { replyType = ReplyType.ALL; hintFilters = listOf("artist1", "fan1") }
        var id = 0
        // Each call takes a new msg_id; parent sets parent_message_id.
        fun msg(user: String, customType: String = "", parent: Long = 0) = message("""MESG{"msg_id":${++id},"channel_url":"luna-main",
            "channel_type":"group","custom_type":"$customType","parent_message_id":$parent,"user":{"user_id":"$user"}}""")

        // With ReplyType.ALL, a reply from fan1 is taken; fan2 is not in hintFilters.
        assertTrue(params.accepts(msg("fan1", parent = 1)))
        assertFalse(params.accepts(msg("fan2")))
        // The thread view also filters on the artist custom type.
        params.customType = "artist"
        assertTrue(params.accepts(msg("artist1", "artist")))
        assertFalse(params.accepts(msg("fan1")))
    }

    @Test
    fun sessionKeysWithoutServicesOrKey() {
        // The stored key lists no services, and setting a key for the Chat service returns true.
        val session = Session("fan1", SessionKeyInfo("stored", emptyList()), SessionKeyPrefs(main.context.applicationContext))
        assertTrue(session.setSessionKey(SessionKeyInfo("new", listOf(ServiceType.Chat))))
        var done = false
        // An authentication event with no key, no services and empty login info must still call
        // its completion handler, which done records.
        SessionManagerImpl(main.context).onEvent(AuthenticatedByApiCommand(null, emptyList(), LoginInfo(main.context, JsonObject()))) { done = true }
        assertTrue(done)
    }

    @Test
    fun sentBodiesKeepTheDefaultFileSizeAndTheCallersUpsert() {
        // An uploaded file of unknown size (-1) goes out with the size that toRequest applies.
        val file = FileMessageCreateCommand("r1", 0, "luna-main", null, null, null, null, null, null, null, false, false,
            2048, listOf(UploadableFileUrlInfo("http://localhost/a.jpg", null, false, -1)))
        assertEquals(2048, file.buildBody()["size"].asInt)

        // Built from these arguments, the payload's metaarray object carries upsert false.
        val update = UserMessageUpdateCommand("luna-main", 7, null, listOf(MessageMetaArray("fire", listOf("fan1"))), true, false)
        val meta = JsonParser.parseString(update.buildPayload()).asJsonObject.getAsJsonObject("metaarray")
        assertFalse(meta["upsert"].asBoolean)
    }

    @Test
    fun failedSyncRunIsReportedFinishedOnce() {
        // Upserted into memory and the database, so the cache holds c1 for the runner.
        main.channelManager.upsertChannelsFromJson(listOf(JsonParser.parseString(
            """{"channel_url":"c1","channel_type":"group","member_state":"joined"}""").asJsonObject), ChannelUpsertType.MEMORY_AND_DB)
        val channel = main.channelManager.cacheManager.getChannelFromCache("c1")!!
        val finished = mutableListOf<Exception?>()
        val lifeCycle = ListenerBroadcaster<SyncLifeCycleListener>(false).apply {
            addListener(object : SyncLifeCycleListener {
                override fun onSyncStarted(runner: MessageSyncRunner, event: SyncEvent) {}
                override fun onSyncFinished(runner: MessageSyncRunner, event: SyncEvent, e: Exception?) { finished += e }
            })
        }
        val runner = MessageSyncRunner(main.context, main.channelManager, "c1", ChannelType.GROUP, lifeCycle)
        // With no chunk, the event creates one; with no server to load from, the sync fails.
        runner.enqueue(FetchLimitEvent(channel, SyncTrigger.DISPOSE, 1000))
        // run rethrows the sync failure, and the life cycle broadcaster must report onSyncFinished
        // exactly once for that run.
        assertThrows(Exception::class.java) { runner.run() }
        assertEquals(1, finished.size)
    }
}
