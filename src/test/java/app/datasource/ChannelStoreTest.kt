/*
 * Exercises the group channel cache end to end under Robolectric. Channels are synced from
 * server-style JSON into memory and the SQLite DB, then read back through paging, deletion,
 * reloads and sync-state calls. Each test starts a fresh SDK, and the teardown clears the static
 * field. main and cache are getters, so they always read the current test's SDK. The json helper
 * sets names, creation times and last-message times so that each sort order gives a different
 * sequence.
 */
package app.datasource

import android.os.Looper
import app.broadcast.BroadcastRemoveAction
import app.broadcast.ChannelSyncManagerImpl
import app.broadcast.GroupChannelDeleteAction
import app.broadcast.GroupChannelRemoveAction
import app.broadcast.OpenChannelRemoveBroadcast
import app.callbacks.GroupChannelHandler
import app.callbacks.OpenChannelHandler
import app.chat.ChatClient
import app.concurrency.Either
import app.config.ChannelListQueryParams
import app.config.GroupChannelCollectionCreateParams
import app.error.SendbirdException
import app.fandom.giveValidatedNetwork
import app.groupchannel.ChannelType
import app.groupchannel.GroupChannel
import app.groupchannel.ReadStatus
import app.sync.ChannelChangeLogsResult
import app.user.User
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import groupchannel.ChannelSortOrder
import groupchannel.GroupChannelListQuery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import app.broadcast.ReadStatusUpdateFilter

/**
 * The channel store as the program joins it: ChatClient.init builds the SDK and opens the SQLite
 * cache, and the channel manager's ChannelCacheManager holds the memory map and the DB.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelStoreTest {
    private val main get() = ChatClient.chatMain
    private val cache get() = main.channelManager.cacheManager

    // ChatClient keeps one SDK per process; each test gets its own, on its own app and DB, and
    // leaves none behind for other test classes in the same sandbox.
    @After
    fun dropSdk() = ReflectionHelpers.setField(ChatClient, "main", null)

    @Before
    fun openCache() {
        // dropSdk also runs first, so a test starts clean even if another class left an SDK
        // behind.
        dropSdk()
        ChatClient.init("app", RuntimeEnvironment.getApplication(), "http://localhost:1", "ws://localhost:1", true)
    }

    /** A group channel as the server sends it (stubs/chatserver ChatState.channelJson). */
    private fun json(url: String, name: String, createdAtSec: Long): JsonObject = JsonParser.parseString(
        """{"channel_url":"$url","channel_type":"group","name":"$name","custom_type":"fan_room",
        "created_at":$createdAtSec,"member_count":2,"member_state":"joined","hidden_state":"unhidden",
        "unread_message_count":1,"last_message":{"type":"MESG","msg_id":7,"message_id":7,"message":"hi",
        "channel_url":"$url","created_at":${createdAtSec * 1000 + 5},"user":{"user_id":"fan1","nickname":"Mika"}}}"""
    ).asJsonObject

    /**
     * The default is MEMORY_AND_DB; the sync test passes DB to act like a background sync.
     */
    private fun sync(vararg channels: JsonObject, type: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB) =
        main.channelManager.upsertChannelsFromJson(channels.toList(), type)

    /**
     * Loads one page of at most two channels through loadChannelsWithoutMemCache and keeps only
     * the URLs; base is the previous page's last sort value, or null for the first page.
     */
    private fun page(order: ChannelSortOrder, base: Either<Long, String>?): List<String> {
        val query = GroupChannelListQuery(main.context, main.channelManager, ChannelListQueryParams(order = order, limit = 2))
        return cache.loadChannelsWithoutMemCache(query, oldestSortData = base).map { it.url }
    }

    @Test
    fun channelsComeBackInOrderAndPageAfterTheLastItemsBase() {
        // The channels are created at 100, 300 and 200 seconds and named Bravo, Charlie and Alpha,
        // so newest first gives c2, c3, c1 and name order gives c3, c1, c2.
        sync(json("c1", "Bravo", 100), json("c2", "Charlie", 300), json("c3", "Alpha", 200))

        // Numeric orders page by a Success base, as ChannelRepository.loadFromCache builds it.
        val first = page(ChannelSortOrder.CHRONOLOGICAL, null)
        // The limit of 2 cuts the first page after c3, newest first because CHRONOLOGICAL is DESC.
        assertEquals(listOf("c2", "c3"), first)
        val last = cache.getChannelFromCache(first.last()) as GroupChannel
        // Only c1 was created before c3, so it alone follows.
        assertEquals(listOf("c1"), page(ChannelSortOrder.CHRONOLOGICAL, Either.Success(last.createdAt)))
        // Each last-message time is the creation time in milliseconds plus 5, so the order is
        // unchanged and c1 again follows c3.
        assertEquals(listOf("c1"), page(ChannelSortOrder.LATEST_LAST_MESSAGE, Either.Success(last.lastMessage!!.createdAt)))

        // Name order pages by a Failure base carrying the last name.
        assertEquals(listOf("c3", "c1"), page(ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL, null))
        // After "Bravo" in ascending name order only "Charlie" is left, which is c2.
        assertEquals(listOf("c2"), page(ChannelSortOrder.CHANNEL_NAME_ALPHABETICAL, Either.Failure("Bravo")))
    }

    @Test
    fun deletingRemovesChannelsFromMemoryAndTheDb() {
        sync(json("mem", "In memory", 100))

        assertEquals(1, cache.deleteChannels(listOf("mem")))

        // Both the full cache listing and the channel list must be empty, so the delete reached
        // every store that the cache reads.
        assertEquals(emptyList<Any>(), cache.getAllCachedChannels())
        assertEquals(emptyList<Any>(), cache.getChannelsList())
    }

    @Test
    fun memoryCacheIsWhatTheDbGivesBackAfterASync() {
        sync(json("c1", "Old name", 100))
        val inMemory = cache.getChannelFromCache("c1")!!

        // A background sync writes the server's newer copy to the DB and merges it in memory.
        sync(json("c1", "New name", 100), type = ChannelUpsertType.DB)
        // The check is identity, not equality: the sync must update the existing instance rather
        // than replace it.
        assertSame(inMemory, cache.getChannelFromCache("c1"))
        assertEquals("New name", inMemory.name)

        // Clearing memory makes the next lookup rebuild the channel from the DB, so equal JSON
        // shows that the DB holds what memory showed.
        cache.clearMemoryCache()
        val reloaded = cache.getChannelFromCache("c1")!!
        assertEquals(inMemory.toJson(), reloaded.toJson())
    }

    @Test
    fun syncedUrlSetsSurviveSaveAndReload() {
        val order = ChannelSortOrder.LATEST_LAST_MESSAGE
        // Each call builds a new sync manager, so the synced URL sets must come from saved state
        // and not from the previous manager.
        fun reload() = ChannelSyncManagerImpl(main.context, main.channelManager, cache, main.statsManager)

        // Marks u1 to u3 as synced for this order, minus u2 from the second list, leaving u1 and
        // u3.
        cache.invalidateOrder(order, listOf("u1", "u2", "u3"), listOf("u2"))
        val restored = reload()
        assertEquals(setOf("u1", "u3"), restored.getSyncedChannelUrls(order))

        // A changelog that names u3 in its third list removes it from the synced set, and a
        // further reload still sees only u1.
        restored.applyChangelogs(order, ChannelChangeLogsResult(emptyList(), emptyList(), listOf("u3"), false, null))
        assertEquals(setOf("u1"), reload().getSyncedChannelUrls(order))
    }

    @Test
    fun failedFirstPageLeavesTheChannelListUninitialized() {
        // Online with no channel synced yet and no sync running, the first page from the cache fails.
        giveValidatedNetwork()
        val query = GroupChannelListQuery(main.context, main.channelManager, ChannelListQueryParams())
        val collection = ChatClient.createGroupChannelCollection(GroupChannelCollectionCreateParams(query))
        var error: SendbirdException? = null
        // Robolectric runs posted main-looper work only when it is idled, so the loop below idles
        // it until the callback sets error or 5000 ms have passed.
        collection.loadMore { _, e -> error = e }
        val end = System.currentTimeMillis() + 5000
        while (error == null && System.currentTimeMillis() < end) shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(error)
        assertFalse(collection.isInitialized)
    }

    @Test
    fun oldestSyncedChannelIsTheSyncReference() {
        val order = ChannelSortOrder.LATEST_LAST_MESSAGE
        sync(json("old", "Old", 100), json("new", "New", 300))
        // Both URLs are marked synced with no removals; "old" has the earlier last message, at 100
        // seconds, so it is the oldest sort data.
        cache.invalidateOrder(order, listOf("new", "old"), null)
        assertEquals("old", cache.getOldestSortData(order)!!.url)
    }

    @Test
    fun removalActionsTellHandlersOfADeletion() {
        val deleted = mutableListOf<String>()
        // Both handlers record "url type", so one list shows every delivery in call order.
        val group = object : GroupChannelHandler() {
            override fun onChannelDeleted(channelUrl: String, channelType: ChannelType) { deleted += "$channelUrl ${channelType.value}" }
        }
        val open = object : OpenChannelHandler() {
            override fun onChannelDeleted(channelUrl: String, channelType: ChannelType) { deleted += "$channelUrl ${channelType.value}" }
        }
        val channel = main.channelManager.createChannel(ChannelType.GROUP, json("g", "G", 100))
        val openChannel = main.channelManager.createChannel(ChannelType.OPEN, JsonParser.parseString("""{"channel_url":"o","channel_type":"open"}""").asJsonObject)

        // Each action is invoked with a handler and must call onChannelDeleted exactly once, so
        // four actions give four entries in order.
        BroadcastRemoveAction(channel)(group)
        GroupChannelDeleteAction(channel)(group)
        GroupChannelRemoveAction(channel)(group)
        OpenChannelRemoveBroadcast(openChannel)(open)
        assertEquals(listOf("g group", "g group", "g group", "o open"), deleted)
    }

    @Test
    fun readWithoutAReceiptUpdateResetsUnreadCountsOnce() {
        val channel = main.channelManager.createChannel(ChannelType.GROUP, json("g", "G", 100)) as GroupChannel
        val reader = User(main.context, JsonParser.parseString("""{"user_id":"fan1"}""").asJsonObject)
        val filter = ReadStatusUpdateFilter(false, ReadStatus(reader, 1, "g", "group"), true)

        // The first call reports a change and zeroes the one unread message from the json helper;
        // the second finds nothing left to reset and returns false.
        assertTrue(filter(channel))
        assertEquals(0, channel.unreadMessageCount)
        assertFalse(filter(channel))
    }
}
