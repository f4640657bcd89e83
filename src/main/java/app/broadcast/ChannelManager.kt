/*
 * Routes incoming realtime commands to channel state changes, cache writes and handler callbacks,
 * and owns the channel cache, the message sender and every open collection. onEvent resolves the
 * command's channel, either from the cache or through a remote fetch that also stores it, notes
 * whether it was cached before that fetch, and passes both to a handler for that command type.
 * Each handler changes the channel, persists it through upsertChannel and then calls the handler
 * groups that suit the channel type. Handlers are registered by key into several
 * ListenerBroadcaster groups, and the dispatch methods choose which groups get a callback. Channel
 * and message sync start only from startLocalCachingJobs, after a one-time load from the DB, and
 * destroy disposes collections, stops the sync jobs and clears the handler groups.
 */
package app.broadcast

import android.content.Context
import app.api.ResultCallback
import app.callbacks.BaseChannelHandler
import app.callbacks.ChannelHandlerAdapter
import app.callbacks.GroupChannelHandler
import app.callbacks.OpenChannelHandler
import app.datasource.CacheInfo
import app.command.Command
import app.core.BaseCommand
import app.command.ConnectionEvent
import app.command.AuthenticatedInfo
import app.command.ConnectingParams
import app.command.InternalDisconnectedCommand
import app.command.LogoutCommand
import app.command.NoOpCommand
import app.command.UserUpdatedEvent
import command.DeliveryReceiptCommand
import command.MemberCountCommand
import command.MessageUpdateCommand
import command.ReactionCommand
import command.PollCommand
import command.ReadStatusCommand
import command.ReceiveCommand
import command.ReceiveDeleteMessageCommand
import command.ChannelEventCommand
import command.ThreadInfoCommand
import command.UpdateMessageCommand
import command.UserEventCommand
import command.UserMessageCommand
import command.VoteCommand
import app.concurrency.ExecutorFactory
import app.concurrency.Response
import app.concurrency.SyncJob
import app.concurrency.getLongOrNull
import app.concurrency.getStringOrDefault
import app.concurrency.getStringOrNull
import app.config.GroupChannelCollectionCreateParams
import app.config.MessageCollectionCreateParams
import app.datasource.CacheDatabase
import app.datasource.CacheMode
import app.datasource.ChannelCacheManager
import app.datasource.ChannelUpsertType
import app.error.SendbirdException
import app.error.InvalidArgumentsException
import app.error.MalformedDataException
import app.event.CommandHandler
import app.event.EventDispatcher
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.groupchannel.HiddenState
import app.groupchannel.OpenChannel
import app.groupchannel.OpenChannelRole
import app.groupchannel.withChannelType
import app.listener.InitResultHandler
import com.google.gson.JsonObject
import app.log.Logger
import app.chat.ChatClient
import app.message.BaseMessage
import app.message.MessageFactories
import app.message.MessageStatus
import app.message.send.AutoResender
import app.message.send.MessageCommands
import app.message.send.MessageSender
import app.messagecollection.BaseCollection
import app.messagecollection.BaseMessageCollection
import app.messagecollection.GroupChannelCollection
import app.messagecollection.MessageCollectionGroupChannelHandler
import app.notification.NotificationManager
import app.poll.PollUpdateEvent
import app.poll.PollVoteEvent
import app.queue.ChannelQueueDataSource
import app.queue.RequestQueue
import app.request.feedchannel.FeedChannelRequest
import channel.query.GroupChannelRequest
import app.request.openchannel.OpenChannelRequest
import app.sdk.AppContext
import app.state.ListenerBroadcaster
import stats.StatsManager
import app.user.Member
import app.user.MemberState
import app.user.RestrictedUser
import app.user.RestrictionType
import app.user.User
import app.userevent.UserEventType
import java.util.concurrent.atomic.AtomicBoolean

/**
 * ChannelManager
 *
 * This class manages data and states related to channel.
 */
internal class ChannelManager(
    internal val context: AppContext,
    private val requestQueue: RequestQueue,
    db: CacheDatabase,
    private val statsCollectorManager: StatsManager
) : CommandHandler {
    /**
     * Adapter that lets a ChannelQueueDataSource consumer read channels from this manager's
     * in-memory cache.
     */
    private class CachedChannelDataSource(
        private val channelManager: ChannelManager
    ) : ChannelQueueDataSource {
        /**
         * Only a handler that is itself a BaseChannel has a URL to look up, so any other handler
         * gets null. A BaseChannel whose URL is not cached also gets whatever getChannel returns
         * for a miss.
         */
        override fun getChannelInfo(handler: ChannelEventHandler): BaseChannel? {
            return if (handler is BaseChannel) {
                channelManager.cacheManager.getChannel(handler.url)
            } else null
        }
    }

    /**
     * Built on first access rather than at construction. The factory receives this manager
     * directly and also wrapped in ForwardInnerAction. The constructor parameter db is captured by
     * this initializer, so it is only used once the cache is first touched.
     */
    val cacheManager: ChannelCacheManager by lazy {
        ChannelCacheManager.Factory.create(context, requestQueue, this, db, statsCollectorManager, ForwardInnerAction(this))
    }
    /**
     * An AutoResender is attached only if context.isAutoResendEnabled() is true when the sender is
     * first accessed. The value is cached by lazy, so changing the setting afterwards does not
     * change the sender that was already built.
     */
    val messageManager: MessageCommands by lazy {
        MessageSender(context, this, if (context.isAutoResendEnabled()) AutoResender(this) else null)
    }

    val notificationManager: NotificationManager by lazy {
        NotificationManager(context, requestQueue, this)
    }

    /**
     * Typing-status timer. startSyncJob replaces it, and logout and destroy stop it.
     */
    private var syncJob: SyncJob? = null
    internal val executor = ExecutorFactory.newCachedExecutor("cm-gcw")

    /**
     * Type-specific handler groups filled by addChannelEventHandler and keyed by string, so
     * dispatch can reach only open, group or feed listeners as the event requires.
     */
    val openChannelHandlers = ListenerBroadcaster<OpenChannelHandler>(true)
    val groupChannelHandlers = ListenerBroadcaster<GroupChannelHandler>(true)
    val feedChannelHandlers = ListenerBroadcaster<ChannelHandlerAdapter>(true)
    private val genericHandlers = ListenerBroadcaster<Any>(true)

    /**
     * User-level groups filled by addUserHandler. Each handler goes into exactly one of these
     * three, chosen by its type.
     */
    val baseHandlers = ListenerBroadcaster<ChannelEventHandler>(false)
    private val messageChannelHandlers = ListenerBroadcaster<ChannelMessageHandler>(false)
    private val sessionHandlers = ListenerBroadcaster<ForwardingChannelHandler>(false)
    /**
     * Guards the one-time DB load in startLocalCachingJobs. It is reset only when
     * stopLocalCachingJobs clears the memory cache.
     */
    private val localCachingStarted: AtomicBoolean = AtomicBoolean(false)
    /**
     * Every live collection created by this manager. Every access in this class synchronizes on
     * the list itself: add, remove, the snapshot in destroy and the filter in
     * disposeOtherUserCollections.
     */
    private val collections: MutableList<BaseCollection> = mutableListOf()

    /**
     * Only a ReceiveCommand whose isAckRequired() is true gets a channel resolved. Every other
     * command reaches its handler with a null channel and cacheExisted false, so handlers that
     * need a channel do nothing for it.
     */
    override fun onEvent(command: BaseCommand, completionHandler: () -> Unit) {
        val (channel, cacheExisted) = if (command is ReceiveCommand && command.isAckRequired()) {
            val channelUrl = command.json.getStringOrDefault("channel_url", "")
            // The cache is checked before fetchChannel because a successful remote fetch goes
            // through buildChannel, which upserts the channel. Checked afterwards, the channel
            // would always look cached. Example: the URL is not cached, so existed is false; the
            // fetch stores the channel, and the handlers still receive false.
            val existed = cacheManager.hasChannel(channelUrl)
            val channelType = ChannelType.fromValue(command.json.getStringOrDefault("channel_type", ""))
            try {
                // allowCache is true, so a cached channel that has not expired is returned without
                // a request. Otherwise a type-specific request is sent and awaited, and a failed
                // request still falls back to any cached copy.
                fetchChannel<BaseChannel>(channelType, true, channelUrl, true) to existed
            } catch (e: SendbirdException) {
                Logger.e(e)
                // A failed fetch is logged and becomes (null, false). A ChannelEventCommand then
                // takes the missing-channel path, and the message handlers return early.
                null to false
            }
        } else {
            null to false
        }

        Logger.d("onEvent(command: $command, channel: ${channel?.describe()}, cacheExisted: $cacheExisted)")
        // Command types not listed here match no branch and do nothing, but completionHandler
        // below still runs.
        when (command) {
            is ConnectionEvent -> handleConnectionEvent(command)
            is ReactionCommand -> handleReactionCommand(command, channel)
            is ReadStatusCommand -> handleReceivedReadCommand(command, channel, cacheExisted)
            is DeliveryReceiptCommand -> handleDeliveryEventCommand(command, channel, cacheExisted)
            is ThreadInfoCommand -> handleReceivedThreadInfoCommand(command, channel)
            is ChannelEventCommand -> if (null == channel) {
                // Without a channel, only a deletion can be acted on, because it needs only the
                // URL and type carried by the event.
                handleMissingChannelEvent(command.event)
            } else {
                handleChannelEvent(command, channel, cacheExisted)
            }
            is UserMessageCommand -> handleNewMessage(command, channel, cacheExisted)
            is UpdateMessageCommand -> handleUpdatedMessage(command, channel, cacheExisted)
            is ReceiveDeleteMessageCommand -> handleDeletedMessage(command, channel)
            is MemberCountCommand -> handleMemberCountUpdated(command)
            is PollCommand -> handlePollUpdateEvent(command, channel)
            is VoteCommand -> handlePollVoteEvent(command, channel)
            is UserEventCommand -> handleUserEvent(command)
        }
        // Runs after the chosen handler has returned, and also when no branch matched.
        completionHandler()
    }

    /**
     * Pass-through to the cache manager. By default it writes to both memory and the DB, and it
     * returns the list the cache manager gives back.
     */
    @Throws(SendbirdException::class)
    fun upsertChannels(
        channel: List<BaseChannel>,
        channelUpsertType: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB
    ): List<BaseChannel> {
        Logger.d("upsertChannels: ${channel.size}, mode: $channelUpsertType")
        return cacheManager.upsertChannels(channel, channelUpsertType)
    }

    fun createGroupChannelCollection(
        channel: GroupChannel,
        createParams: MessageCollectionCreateParams,
        withEventDispatcher: (((EventDispatcher) -> Unit) -> Unit)) : BaseMessageCollection<*> {
        val listParams = createParams.messageListParams
        // Non-positive page sizes are replaced by 40 on the caller's params object itself, so the
        // caller sees the change. Example: previousResultSize 0 becomes 40, nextResultSize -3
        // becomes 40, and a size of 25 is kept.
        if (listParams.previousResultSize <= 0) {
            Logger.w("-- warning (previous size is set the default value)")
            listParams.previousResultSize = 40
        }
        if (listParams.nextResultSize <= 0) {
            Logger.w("-- warning (next size is set the default value)")
            listParams.nextResultSize = 40
        }
        // The collection is tagged with the current user id, or "no_user" when nobody is logged
        // in. disposeOtherUserCollections later compares this id against the logged-in user.
        val collection = MessageCollectionGroupChannelHandler(
            context,
            this,
            messageManager,
            statsCollectorManager,
            withEventDispatcher,
            context.currentUser?.userId ?: "no_user",
            channel,
            createParams
        )
        collection.setMessageCollectionHandler(createParams.messageCollectionHandler)

        collection.setCollectionId(createParams.channelId)
        // Registering the collection lets destroy and disposeOtherUserCollections dispose it.
        // removeCollection takes it out again without disposing it.
        synchronized(collections) {
            collections.add(collection)
        }
        return collection
    }

    /**
     * The same block goes to the message, session, group and open groups in that order, and to
     * feed handlers only when isAll is true. Callers pass false for bans, mutes, freezes,
     * operators, reactions, thread info and metadata. baseHandlers are never reached from here.
     */
    fun dispatchToHandlers(isAll: Boolean = true, block: (BaseChannelHandler) -> Unit) {
        messageChannelHandlers.broadcast(block)
        sessionHandlers.broadcast(block)
        groupChannelHandlers.broadcast(block)
        openChannelHandlers.broadcast(block)
        if (isAll) {
            feedChannelHandlers.broadcast(block)
        }
    }

    /**
     * Group-only callbacks go to message handlers and then group handlers. The session, open and
     * feed groups are skipped.
     */
    private fun dispatchToGroupHandlers(block: (GroupChannelHandler) -> Unit) {
        messageChannelHandlers.broadcast(block)
        groupChannelHandlers.broadcast(block)
    }

    /**
     * Open-channel callbacks reach only the open group.
     */
    private fun dispatchToOpenHandlers(block: (OpenChannelHandler) -> Unit) {
        openChannelHandlers.broadcast(block)
    }

    /**
     * Feed callbacks reach session handlers and then feed handlers.
     */
    fun dispatchToFeedHandlers(block: (ChannelHandlerAdapter) -> Unit) {
        sessionHandlers.broadcast(block)
        feedChannelHandlers.broadcast(block)
    }

    /**
     * Reaches only the user-level groups (message, session and base), none of the type-specific
     * groups registered through addChannelEventHandler.
     */
    fun dispatchToChannelHandlers(block: (ChannelEventHandler) -> Unit) {
        messageChannelHandlers.broadcast(block)
        sessionHandlers.broadcast(block)
        baseHandlers.broadcast(block)
    }

    fun dispatchToSessionHandlers(block: (ForwardingChannelHandler) -> Unit) {
        sessionHandlers.broadcast(block)
    }

    /**
     * Tears down in order: collections first, then sync jobs, then handler groups, and finally the
     * executor.
     */
    fun destroy() {
        Logger.d("destroy")

        synchronized(collections) {
            // The list is copied, then cleared, then the copy is disposed, all under the lock. If
            // a dispose re-enters removeCollection on this thread, the reentrant monitor lets it
            // in, and it only touches the emptied list, not the copy being iterated.
            collections.toList().let {
                collections.clear()
                it.forEach {
                    it.dispose(true)
                }
            }
        }

        // Both the cache sync jobs and the typing timer stop before the handlers are cleared.
        cacheManager.stopSyncJobs()
        syncJob?.stop()

        openChannelHandlers.clear(true)
        groupChannelHandlers.clear(true)
        feedChannelHandlers.clear(true)

        messageChannelHandlers.clear(true)
        sessionHandlers.clear(true)

        // Once shutdownNow has run, an ExecutorService accepts no further tasks, so this manager's
        // executor cannot be reused after destroy.
        executor.shutdownNow()
    }

    /**
     * Opens the cache database through the cache manager. initialize below is the same call under
     * another name.
     */
    fun setCacheContext(context: Context, handler: InitResultHandler) {
        cacheManager.initDatabase(context, handler)
    }

    /**
     * Stops tracking the collection without disposing it, so whoever calls this is responsible for
     * disposal.
     */
    fun removeCollection(collection: BaseCollection) {
        Logger.d("removeCollection. collections: ${collection.describe()}")
        synchronized(collections) {
            collections.remove(collection)
        }
    }

    @Throws(SendbirdException::class)
    internal fun <T : BaseChannel> buildChannel(type: ChannelType, channelObject: JsonObject): T {
        // This call differs from createMemoryChannel only in passing false as the third argument.
        // The channel is then persisted to both memory and the DB.
        val channel = cacheManager.createOrUpdateChannel(type, channelObject, false)
        upsertChannel(channel, ChannelUpsertType.MEMORY_AND_DB)
        // The cast to T is unchecked. Because of erasure, a wrong T shows up as a
        // ClassCastException only where the caller uses the result.
        @Suppress("UNCHECKED_CAST")
        return channel as T
    }

    /**
     * Every JSON entry is built as a GROUP channel whatever it contains. The method returns the
     * URLs in input order after storing the channels with the given mode.
     */
    @Throws(SendbirdException::class)
    fun upsertChannelsFromJson(jsonList: List<JsonObject>, channelUpsertType: ChannelUpsertType): List<String> {
        val list = when (channelUpsertType) {
            // The DB-only path constructs standalone GroupChannel objects directly, without going
            // through the cache manager as the memory modes do.
            ChannelUpsertType.DB -> jsonList.map { json ->
                createChannel(ChannelType.GROUP, json)
            }
            // For both modes that involve memory, the cache manager creates the channel objects
            // from the JSON list.
            ChannelUpsertType.MEMORY_AND_DB, ChannelUpsertType.MEMORY -> {
                cacheManager.createChannels(ChannelType.GROUP, jsonList)
            }
        }

        // Save the channel into cache
        upsertChannels(list, channelUpsertType)
        // URLs are taken from the channels built above, not from the list that upsertChannels
        // returns.
        return list
            .map { it.url }
    }

    /**
     * Plain construction by type. Nothing is cached or stored, so callers must upsert the result
     * if it should be kept.
     */
    internal fun createChannel(type: ChannelType, obj: JsonObject): BaseChannel {
        return when (type) {
            ChannelType.OPEN -> OpenChannel(context, this, messageManager, obj)
            ChannelType.GROUP -> GroupChannel(context, this, messageManager, obj)
            ChannelType.FEED -> FeedChannel(context, this, messageManager, obj)
        }
    }

    /**
     * Same as buildChannel except that true is passed to createOrUpdateChannel and the channel is
     * stored in memory only. The unchecked cast to T has the same erasure caveat.
     */
    @Throws(SendbirdException::class)
    internal fun <T : BaseChannel> createMemoryChannel(
        type: ChannelType,
        channelObject: JsonObject
    ): T {
        val channel = cacheManager.createOrUpdateChannel(type, channelObject, true)
        upsertChannel(channel, ChannelUpsertType.MEMORY)
        @Suppress("UNCHECKED_CAST")
        return channel as T
    }

    /**
     * Logs the channel, upserts it as a one-element list and returns the same instance, because
     * apply returns its receiver, so calls can be chained. Any SendbirdException from
     * upsertChannels propagates.
     */
    @Throws(SendbirdException::class)
    internal fun upsertChannel(
        channel: BaseChannel,
        channelUpsertType: ChannelUpsertType = ChannelUpsertType.MEMORY_AND_DB
    ) = channel
        .apply {
            Logger.d("upsertChannel: ${channel.url}, ${channel.name}, mode: $channelUpsertType")
            upsertChannels(listOf(channel), channelUpsertType)
        }

    /**
     * fetch a channel from local cache first(options) then remote.
     *
     * from remote, use different API by type.
     *
     * @throws [InvalidArgumentsException] if channel url is empty.
     */
    @Throws(SendbirdException::class)
    fun <T> fetchChannel(
        channelType: ChannelType,
        isInternal: Boolean,
        channelUrl: String,
        allowCache: Boolean,
        showLatestMessage: Boolean = false
    ): T where T : BaseChannel {
        Logger.d("getChannel url: $channelUrl internal: $isInternal, allowCache: $allowCache")

        // An empty URL is rejected before either the cache or the network is consulted.
        if (channelUrl.isEmpty()) {
            throw InvalidArgumentsException("channelUrl shouldn't be empty.").also {
                Logger.w(it.message)
            }
        }

        // if the channel cache is exist in the cache, return the cache first.
        if (allowCache) {
            // A cache hit requires both a BaseChannel and !isExpired(). An expired entry falls
            // through to the network but is still available as the fallback on failure.
            cacheManager.getChannel(channelUrl)
                .let {
                    if (it is BaseChannel) {
                        if (!it.isExpired()) {
                            Logger.d("fetching channel from cache: ${it.url}")
                            @Suppress("UNCHECKED_CAST")
                            return it as T
                        }
                    }
                }
        }

        // The request class is chosen by channel type. showLatestMessage is passed only to the
        // group request.
        val request = when (channelType) {
            ChannelType.OPEN -> OpenChannelRequest(channelUrl, isInternal)
            ChannelType.GROUP -> GroupChannelRequest(channelUrl, isInternal, showLatestMessage)
            ChannelType.FEED -> FeedChannelRequest(channelUrl, isInternal)
        }

        Logger.d("fetching channel from api: $channelUrl")
        // The request is awaited here, so fetchChannel returns only once a response is available.
        val response = requestQueue.send(request).get()
        return when (response) {
            is Response.Success -> {
                Logger.d("return from remote")
                // buildChannel writes the fresh channel to memory and the DB before it is
                // returned.
                buildChannel(channelType, response.value)
            }
            is Response.Failure -> {
                // On failure with allowCache, even an expired cached channel is returned. Example:
                // the channel is cached but expired and the request fails, so the stale channel
                // comes back; if nothing is cached, the request's error is thrown. Without
                // allowCache the error is always thrown.
                if (allowCache) {
                    val cached = cacheManager.getChannel(channelUrl) as? BaseChannel
                    if (null != cached) {
                        Logger.d("remote failed. return dirty cache ${cached.url}")
                        @Suppress("UNCHECKED_CAST")
                        return cached as T
                    }
                }
                throw response.error
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // event handlers
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private fun handleMemberCountUpdated(command: MemberCountCommand) {
        // Counts are applied only to channels already in the cache; other URLs are skipped. A
        // group channel is listed only if setMemberCounts reports a change and it isBroadcast(),
        // while every cached open channel is listed. Each type then gets one callback carrying all
        // its listed channels. Nothing is upserted here.
        Logger.d("handleMemberCountUpdated(command: $command)")

        // update group channel
        val groupChannels = mutableListOf<GroupChannel>()
        command.groupChannels.forEach { count ->
            (cacheManager.getChannel(count.channelUrl) as? GroupChannel)?.run {
                if (setMemberCounts(count.memberCount, count.joinedMemberCount)) {
                    if (isBroadcast()) {
                        groupChannels.add(this)
                    }
                }
            }
        }

        // update open channel
        val openChannels = mutableListOf<OpenChannel>()
        command.openChannels.forEach { count ->
            (cacheManager.getChannel(count.channelUrl) as? OpenChannel)?.let { openChannel ->
                openChannel.participantCount = count.participantCount
                openChannels.add(openChannel)
            }
        }

        if (groupChannels.isNotEmpty()) {
            dispatchToGroupHandlers { it.onChannelMemberCountChanged(groupChannels) }
        }
        if (openChannels.isNotEmpty()) {
            dispatchToOpenHandlers { it.onChannelParticipantCountChanged(openChannels) }
        }
    }

    private fun handleDeliveryEventCommand(
        command: DeliveryReceiptCommand,
        channel: BaseChannel?,
        cacheExisted: Boolean
    ) {
        // Receipt timestamps are written into the channel only if it was cached before this event.
        // The channel is upserted whenever the map is non-empty, even if nothing was applied.
        Logger.d("handleDeliveryEventCommand(command: $command, channel: ${channel?.describe()}, cacheExisted: $cacheExisted)")
        if (null != channel && channel is GroupChannel) {
            if (cacheExisted) {
                command.updatedTimestamps.forEach { (userId, createdAt) ->
                    channel.setDeliveryReceipt(userId, createdAt)
                }
            }
            if (command.updatedTimestamps.isNotEmpty()) {
                upsertChannel(channel)
            }

            // The callback is skipped only when the current user's receipt is the sole entry.
            // Examples: {me:100} sends nothing; {me:100, bob:120} and {bob:120} both dispatch.
            // With no current user nothing is dispatched.
            context.currentUser?.let {
                if (command.updatedTimestamps.containsKey(it.userId)) {
                    if (command.updatedTimestamps.size > 1) {
                        dispatchToGroupHandlers { handler -> handler.onDeliveryStatusUpdated(channel) }
                    }
                } else {
                    dispatchToGroupHandlers { handler -> handler.onDeliveryStatusUpdated(channel) }
                }
            }
        }
    }

    private fun handleReceivedThreadInfoCommand(
        command: ThreadInfoCommand,
        channel: BaseChannel?
    ) {
        // Feed channels are excluded. The cache is written only when isSyncRequired() is true, but
        // handlers other than feed handlers are notified either way.
        Logger.d("handleReceivedThreadInfoCommand(command: $command, channel: ${channel?.describe()})")
        if (null != channel && channel !is FeedChannel) {
            if (channel.isSyncRequired()) {
                cacheManager.updateThreadInfo(
                    channel.url, command.threadInfoUpdateEvent
                )
            }
            dispatchToHandlers(false) { it.onThreadInfoUpdated(channel, command.threadInfoUpdateEvent) }
        }
    }

    private fun handleReceivedReadCommand(
        command: ReadStatusCommand,
        channel: BaseChannel?,
        cacheExisted: Boolean
    ) {
        Logger.d(
            "handleReceivedReadCommand(command: $command, channel: ${channel?.describe()}, cacheExisted: $cacheExisted)"
        )
        // Open channels carry no read status, and a command without info ends silently.
        if (null != channel && channel !is OpenChannel) {
            val readStatus = command.info ?: return

            // With no current user, the comparison is against null, so amIReader is false unless
            // the reader's id is null too.
            val amIReader = readStatus.reader.userId == context.currentUser?.userId
            // The update runs only for channel types that withChannelType passes to the block. A
            // null result counts as not updated.
            val updated = channel.withChannelType { groupChannel ->
                groupChannel.updateReadStatus(readStatus, amIReader, cacheExisted)
            } ?: false

            if (updated) {
                upsertChannel(channel)
            }

            // Read-status callbacks report only other users' reads. The current user's own read
            // changes state and may trigger onChannelChanged, but not onReadStatusUpdated.
            if (!amIReader) {
                if (channel is GroupChannel) {
                    dispatchToGroupHandlers { it.onReadStatusUpdated(channel) }
                } else if (channel is FeedChannel) {
                    dispatchToFeedHandlers { it.onReadStatusUpdated(channel) }
                }
            }

            if (updated) {
                dispatchToHandlers { it.onChannelChanged(channel) }
            }
        }
    }

    /**
     * Sets cached message status to READ for this channel using the timestamp, then tells only the
     * session handlers.
     */
    fun markAsRead(channel: BaseChannel, timestamp: Long) {
        cacheManager.updateMessageStatus(
            channel.url,
            timestamp, MessageStatus.READ
        )
        dispatchToSessionHandlers { it.onMessagesRead(channel, timestamp) }
    }

    private fun handleTypingEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleTypingEvent(event: $event, channel: ${channel.describe()})")
        // TYPING_START marks the user as typing and TYPING_END clears it. The state changes before
        // dispatch, so group handlers read the new typing list.
        if (channel !is GroupChannel) return
        val data = event.data ?: return
        val user = User(context, data)

        channel.updateTypingStatus(user, event.category == ChannelEventCategory.TYPING_START)
        dispatchToGroupHandlers { it.onTypingStatusUpdated(channel) }
    }

    private fun handleBanEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleBanEvent(event: $event, channel: ${channel.describe()})")
        if (channel is FeedChannel) return
        // A ban builds a RestrictedUser of type BANNED, and an unban builds a plain User.
        val isBan = event.category == ChannelEventCategory.USER_CHANNEL_BAN
        val data = event.data ?: return
        val user = if (isBan) {
            RestrictedUser(context, data, RestrictionType.BANNED)
        } else {
            User(context, data)
        }

        if (isBan) {
            if (channel is GroupChannel) {
                // Super channels are not tracked member by member, so their counts come from the
                // event data. Other group channels remove the member and recount.
                if (channel.isSuper()) {
                    channel.updateMemberCounts(data, event.ts)
                } else {
                    channel.removeMember(user)
                    channel.updateJoinedMemberCount()
                }
                event.hasBot?.let {
                    channel.setHasBot(it)
                }
                event.hasAiBot?.let {
                    channel.setHasAiBot(it)
                }
                // When the current user is the one banned, unread counters and the invite and join
                // times reset. Then: logged in and socket connected leads to LEFT and an upsert;
                // logged in but disconnected leads to LEFT and removal from the cache; not logged
                // in leads to NONE and removal.
                if (context.currentUser?.userId == user.userId) {
                    channel.run {
                        setUnreadMentionCount(0)
                        setUnreadMessageCount(0)
                        setInvitedAt(0L)
                        setJoinedAt(0L)
                        if (context.isLoggedIn) {
                            setMyMemberState(MemberState.LEFT)
                            if (context.isSocketConnected) {
                                upsertChannel(channel)
                            } else {
                                cacheManager.deleteChannel(
                                    channel.url,
                                    channel.isUnreadMentionCountEnabled()
                                )
                            }
                        } else {
                            setMyMemberState(MemberState.NONE)
                            cacheManager.deleteChannel(
                                channel.url,
                                channel.isUnreadMentionCountEnabled()
                            )
                        }
                    }
                } else {
                    upsertChannel(channel)
                }
            } else {
                // In an open channel, only the current user's own ban changes local state, by
                // clearing the pending entry for the URL.
                if (context.currentUser?.userId == user.userId) {
                    OpenChannel.clearPending(channel.url)
                }
            }
        }

        // Callbacks go out for both bans and unbans, but an unban changes no local state at all.
        if (isBan) {
            dispatchToHandlers(false) { it.onUserBanned(channel, user) }
        } else {
            dispatchToHandlers(false) { it.onUserUnbanned(channel, user) }
        }
    }

    private fun handleUnhiddenEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleUnhiddenEvent(event: $event, channel: ${channel.describe()})")
        if (channel !is GroupChannel) return

        // Unhiding marks the channel UNHIDDEN, persists it, and then tells every handler group,
        // feed handlers included, through onChannelChanged.
        channel.setHiddenState(HiddenState.UNHIDDEN)

        upsertChannel(channel)
        dispatchToHandlers { it.onChannelChanged(channel) }
    }

    private fun handleHiddenEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleHiddenEvent(event: $event, channel: ${channel.describe()})")
        if (channel !is GroupChannel) return
        // When earlier messages are hidden, the unread counters are zeroed and the message offset
        // update is awaited. Any exception from that update is discarded, so the hidden state
        // below is still applied.
        if (event.hidePreviousMessages) {
            channel.setUnreadMentionCount(0)
            channel.setUnreadMessageCount(0)
            try {
                channel.updateMessageOffset(
                    event.messageOffset
                ).get()
            } catch (e: Exception) {
            }
        }

        with(channel) {
            setHiddenState(
                when (event.allowAutoUnhide) {
                    true -> HiddenState.HIDDEN_ALLOW_AUTO_UNHIDE
                    false -> HiddenState.HIDDEN_PREVENT_AUTO_UNHIDE
                    null -> HiddenState.HIDDEN_ALLOW_AUTO_UNHIDE
                }
            )
        }
        upsertChannel(channel)
        dispatchToGroupHandlers { it.onChannelHidden(channel) }
    }

    private fun handleConnectionEvent(
        event: ConnectionEvent
    ) {
        // On authentication the typing timer is restarted and collections that belong to other
        // users are disposed. Logout stops only the timer. A user update is applied to every
        // cached channel that withChannelType accepts. The other three events are ignored.
        when (event) {
            is AuthenticatedInfo -> {
                startSyncJob()
                disposeOtherUserCollections()
            }
            is LogoutCommand -> {
                syncJob?.stop()
            }
            is ConnectingParams, is InternalDisconnectedCommand, is NoOpCommand -> {
            }
            is UserUpdatedEvent -> {
                cacheManager.getChannelsList().forEach { channel ->
                    channel.withChannelType { groupChannel -> groupChannel.applyUserUpdate(event) }
                }
            }
        }
    }

    private fun handleChannelEvent(
        command: ChannelEventCommand,
        channel: BaseChannel,
        cacheExisted: Boolean
    ) {
        var targetChannel = channel

        // Processing event with individual handler
        val event = command.event
        Logger.d(
            "handleChannelEvent(" +
                "command: $command, " +
                "category: ${event.category}, " +
                "channel: ${targetChannel.describe()})"
        )

        // If the channel was cached before this event and the category's useWithoutCache() is
        // true, the channel is fetched again with the cache disallowed. If that fetch fails, the
        // event is dropped with no callbacks.
        if (cacheExisted && event.category.useWithoutCache()) {
            try {
                targetChannel = fetchChannel<BaseChannel>(targetChannel.channelType, true, targetChannel.url, false)
            } catch (e: SendbirdException) {
                return
            }
        }

        // Categories not listed do nothing. This includes CHANNEL_DELETED when a channel was
        // resolved, because deletion is handled only in handleMissingChannelEvent.
        when (event.category) {
            ChannelEventCategory.CHANNEL_INVITE -> handleInviteEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_DECLINE_INVITE -> handleDeclineInviteEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_JOIN -> handleJoinEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_LEAVE -> handleLeaveEvent(event, targetChannel)
            ChannelEventCategory.TYPING_START,
            ChannelEventCategory.TYPING_END -> handleTypingEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_ENTER,
            ChannelEventCategory.CHANNEL_EXIT -> handleEnterExitEvent(event, targetChannel)
            ChannelEventCategory.USER_CHANNEL_MUTE,
            ChannelEventCategory.USER_CHANNEL_UNMUTE -> handleMuteEvent(event, targetChannel)
            ChannelEventCategory.USER_CHANNEL_BAN,
            ChannelEventCategory.USER_CHANNEL_UNBAN -> handleBanEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_FREEZE,
            ChannelEventCategory.CHANNEL_UNFREEZE -> handleFreezeEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_PROP_CHANGED -> handleChannelPropChanged(event, targetChannel)
            ChannelEventCategory.CHANNEL_META_DATA_CHANGED -> handleMetaDataEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_META_COUNTERS_CHANGED -> handleMetaCountersEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_PINNED_MESSAGE_UPDATED -> handlePinMessageUpdatedEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_HIDDEN -> handleHiddenEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_UNHIDDEN -> handleUnhiddenEvent(event, targetChannel)
            ChannelEventCategory.CHANNEL_OPERATOR_CHANGED -> handleOperatorChanged(event, targetChannel)
            else -> {}
        }
    }

    private fun handleMissingChannelEvent(event: ChannelEvent) {
        Logger.d("handleChannelEventCommandIfChannelNotExist(event: $event)")

        // Only CHANNEL_DELETED is acted on. Pending open-channel state is cleared, the channel is
        // removed from the cache, and every handler group is told using the URL and type from the
        // event.
        when (event.category) {
            ChannelEventCategory.CHANNEL_DELETED -> {
                if (event.isOpenChannel) {
                    OpenChannel.clearPending(event.channelUrl)
                }
                cacheManager.deleteChannel(event.channelUrl)
                dispatchToHandlers { it.onChannelDeleted(event.channelUrl, event.channelType) }
            }
            else -> {}
        }
    }

    private fun handleOperatorChanged(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleOperatorChanged(event: $event, channel: ${channel.describe()})")
        // Feed channels are ignored. For a group channel, the current user's role becomes OPERATOR
        // if their id is in the operator list and NONE otherwise, including when the list is
        // empty. With no current user the role is left as it is.
        if (channel is FeedChannel) return
        val operators = event.operators
        if (channel is GroupChannel) {
            context.currentUser?.run {
                channel.setMyRole(if (operators.any { it.userId == userId }) OpenChannelRole.OPERATOR else OpenChannelRole.NONE)
            }
            channel.updateOperatorsTimestamp(operators, event.ts)
        } else if (channel is OpenChannel) {
            channel.updateOperatorsTimestamp(operators, event.ts)
        }
        // Both group and open channels are persisted and reported here. Feed handlers are excluded
        // by the false flag.
        upsertChannel(channel)
        dispatchToHandlers(false) { it.onOperatorUpdated(channel) }
    }

    private fun handleChannelPropChanged(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleChannelPropChanged(event: $event, channel: ${channel.describe()})")
        // When unread counting is disabled for the channel, its count is forced to 0 and stored.
        // Every handler group, feed handlers included, is told about the change either way.
        channel.withChannelType { groupChannel ->
            if (!groupChannel.isUnreadMessageCountEnabled()) {
                groupChannel.setUnreadMessageCount(0)
                upsertChannel(channel)
            }
        }
        dispatchToHandlers { it.onChannelChanged(channel) }
    }

    private fun handleFreezeEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleFreezeEvent(event: $event, channel: ${channel.describe()})")
        if (channel is FeedChannel) return
        // If isFrozen is missing, the channel is neither changed nor upserted, and the callback is
        // still chosen from the category alone.
        event.isFrozen?.let {
            channel.setFrozen(it)
            upsertChannel(channel)
        }

        if (event.category == ChannelEventCategory.CHANNEL_FREEZE) {
            dispatchToHandlers(false) { it.onChannelFrozen(channel) }
        } else {
            dispatchToHandlers(false) { it.onChannelUnfrozen(channel) }
        }
    }

    private fun handleUserEvent(
        command: UserEventCommand
    ) {
        Logger.d("handleUserEvent(command: $command)")
        when (command.event.type) {
            UserEventType.USER_BLOCK,
            UserEventType.USER_UNBLOCK -> {
                // A block or unblock event without both blocker and blockee is ignored.
                val blockee = command.event.blockee ?: return
                val blocker = command.event.blocker ?: return

                val isBlockEvent = command.event.type == UserEventType.USER_BLOCK
                val channels = cacheManager.getChannelsList()
                val changedChannelList = mutableSetOf<BaseChannel>()

                // Both branches run when the current user is both blocker and blockee. The set
                // keeps each changed channel only once.
                if (context.currentUser?.userId == blockee.userId) {
                    context.currentUser?.update(blockee)
                    channels.forEach { channel ->
                        channel.withChannelType { groupChannel ->
                            if (groupChannel.updateBlockedMember(blocker, isBlockEvent)) {
                                changedChannelList.add(channel)
                            }
                        }
                    }
                }
                if (context.currentUser?.userId == blocker.userId) {
                    context.currentUser?.update(blocker)
                    channels.forEach { channel ->
                        channel.withChannelType { groupChannel ->
                            if (groupChannel.updateBlockedMember(blockee, isBlockEvent)) {
                                changedChannelList.add(channel)
                            }
                        }
                    }
                }

                // All channels whose blocked-member state changed are written in a single batch
                // upsert.
                if (changedChannelList.isNotEmpty()) {
                    upsertChannels(changedChannelList.toList())
                }
            }
            else -> { }
        }
    }

    private fun handleNewMessage(
        command: UserMessageCommand,
        channel: BaseChannel?,
        cacheExisted: Boolean,
    ) {
        Logger.d("handleNewMessage(command: $command, channel: ${channel?.describe()}, cacheExisted: $cacheExisted)")

        if (channel == null) {
            return
        }

        // If the factory cannot build a message from the command, handling stops with no
        // callbacks.
        val message = MessageFactories.instance.createFromCommand(context, this, command) ?: return

        val currentUser = context.currentUser
        // A message sent by the current user carries sender data, and that data refreshes the
        // stored current user.
        if (BaseMessage.isSentBy(message, currentUser)) {
            message.sender?.run {
                currentUser?.update(this)
            }
        }

        when (channel) {
            is GroupChannel, is FeedChannel -> {
                // The channel is upserted only when updateWithNewMessage reports a change. Types
                // that withChannelType does not accept count as no new data.
                val gotNewData: Boolean = channel.withChannelType { groupChannel ->
                    groupChannel.updateWithNewMessage(message, cacheExisted).also {
                        if (it) upsertChannel(channel)
                    }
                } ?: false

                // Callback order is: onMessageReceived, then onChannelChanged when there was new
                // data, then onMentionReceived when message.isPinned() is true.
                dispatchToHandlers { it.onMessageReceived(channel, message) }
                if (gotNewData) {
                    dispatchToHandlers { it.onChannelChanged(channel) }
                }
                if (message.isPinned()) {
                    dispatchToHandlers { it.onMentionReceived(channel, message) }
                }
            }
            is OpenChannel -> {
                // In open channels, onMessageReceived is sent only when OpenChannel.isPending is
                // true for the URL. No channel state is updated here.
                if (OpenChannel.isPending(channel.url)) {
                    dispatchToHandlers { it.onMessageReceived(channel, message) }
                }
                if (message.isPinned()) {
                    dispatchToHandlers { it.onMentionReceived(channel, message) }
                }
            }
            else -> {}
        }
    }

    private fun handleUpdatedMessage(
        command: UpdateMessageCommand,
        channel: BaseChannel?,
        cacheExisted: Boolean,
    ) {
        Logger.d("handleUpdatedMessage(command: $command, channel: ${channel?.describe()}, cacheExisted: $cacheExisted)")

        if (channel == null) {
            return
        }

        val message = MessageFactories.instance.createFromCommand(context, this, command) ?: return

        val currentUser = context.currentUser
        val isSentBy = BaseMessage.isSentBy(message, currentUser)
        if (isSentBy) {
            message.sender?.run {
                currentUser?.update(this)
            }
        }

        // The pinned-message check runs before branching, so the group, feed and open paths all
        // use its result.
        val pinnedMessageUpdated = tryUpdateLatestPinnedMessage(channel, message)
        when (channel) {
            is GroupChannel, is FeedChannel -> {
                val (channelUpdated, mentioned) = channel.withChannelType { groupChannel ->
                    val updated = groupChannel.updateWithMessage(message, cacheExisted)
                    if (updated) upsertChannel(channel)
                    // mentioned is true only for messages not sent by the current user that return
                    // true from isPinned().
                    updated to (!isSentBy && message.isPinned())
                } ?: Pair(false, false)

                // onMessageUpdated always goes first. The channel-changed, mention and pinned
                // callbacks follow only when their flags are set.
                dispatchToHandlers { it.onMessageUpdated(channel, message) }
                if (channelUpdated || pinnedMessageUpdated) {
                    dispatchToHandlers { it.onChannelChanged(channel) }
                }
                if (mentioned) {
                    dispatchToHandlers { it.onMentionReceived(channel, message) }
                }
                if (pinnedMessageUpdated) {
                    dispatchToGroupHandlers { it.onPinnedMessageUpdated(channel) }
                }
            }
            is OpenChannel -> {
                // Open channels get no message-driven state update. Their channel-changed and
                // pinned callbacks go only to open handlers, and only when the pinned message
                // changed.
                dispatchToHandlers { it.onMessageUpdated(channel, message) }
                if (pinnedMessageUpdated) {
                    dispatchToOpenHandlers { it.onChannelChanged(channel) }
                }
                if (pinnedMessageUpdated) {
                    dispatchToOpenHandlers { it.onPinnedMessageUpdated(channel) }
                }
            }
            else -> {}
        }
    }

    private fun handleDeletedMessage(
        command: ReceiveDeleteMessageCommand,
        channel: BaseChannel?
    ) {
        Logger.d("handleDeletedMessage(command: $command, channel: ${channel?.describe()})")

        if (channel == null) {
            return
        }

        // A command with no messageId does nothing at all. Otherwise the in-memory channel is
        // updated, the cached message is deleted by id, and every handler group is notified.
        command.messageId?.let { messageId ->
            channel.withChannelType { groupChannel ->
                groupChannel.handleDeletedMessage(command)
            }

            cacheManager.deleteMessagesByIds(
                channel.url,
                listOf(messageId)
            )

            dispatchToHandlers { it.onMessageDeleted(channel, messageId) }
        }
    }

    private fun handleReactionCommand(
        command: ReactionCommand,
        channel: BaseChannel?
    ) {
        Logger.d("handleReactionCommand(command: $command, channel: ${channel?.describe()})")

        // Feed channels are excluded. Reactions are written to the cache only when
        // isSyncRequired() is true, and handlers other than feed handlers are notified regardless.
        if (channel != null && channel !is FeedChannel) {
            if (channel.isSyncRequired()) {
                cacheManager.updateReaction(
                    channel.url,
                    command.reactionEvent
                )
            }
            dispatchToHandlers(false) { it.onReactionUpdated(channel, command.reactionEvent) }
        }
    }

    private fun handlePollUpdateEvent(
        command: PollCommand,
        channel: BaseChannel?
    ) {
        Logger.d("handlePollUpdateEvent(command: $command)")
        if (channel != null && channel !is FeedChannel) {
            // A missing status does nothing. "removed" with an id sends onPollDeleted without
            // touching the cache, and "removed" without an id does nothing. Any other status
            // parses the poll, stores it, and sends onPollUpdated.
            val status = command.poll?.getStringOrNull("status")
            if (status != null) {
                if (status == "removed") {
                    command.poll?.getLongOrNull("id")?.let { pollId ->
                        if (channel is GroupChannel) {
                            dispatchToGroupHandlers { it.onPollDeleted(channel, pollId) }
                        } else if (channel is OpenChannel) {
                            dispatchToOpenHandlers { it.onPollDeleted(channel, pollId) }
                        }
                    }
                } else {
                    PollUpdateEvent.fromJson(command.poll!!).let { poll ->
                        cacheManager.updatePoll(
                            channel.url,
                            poll
                        )
                        if (channel is GroupChannel) {
                            dispatchToGroupHandlers { it.onPollUpdated(channel, poll) }
                        } else if (channel is OpenChannel) {
                            dispatchToOpenHandlers { it.onPollUpdated(channel, poll) }
                        }
                    }
                }
            }
        }
    }

    private fun handlePollVoteEvent(
        command: VoteCommand,
        channel: BaseChannel?
    ) {
        Logger.d("handlePollVoteEvent(command: $command)")
        if (channel != null && channel !is FeedChannel) {
            // Every vote on a non-feed channel is stored in the cache first. Then only the group
            // or open handlers are told, according to the channel type.
            PollVoteEvent.fromJson(command.json).let { vote ->
                cacheManager.updatePollVote(
                    channel.url,
                    vote
                )

                if (channel is GroupChannel) {
                    dispatchToGroupHandlers { it.onPollVoted(channel, vote) }
                } else if (channel is OpenChannel) {
                    dispatchToOpenHandlers { it.onPollVoted(channel, vote) }
                }
            }
        }
    }

    fun addChannelEventHandler(key: String, handler: BaseChannelHandler) {
        // The first matching branch wins. A handler that matches none of the three types is
        // dropped without notice.
        when (handler) {
            is OpenChannelHandler -> openChannelHandlers.put(key, handler)
            is GroupChannelHandler -> groupChannelHandlers.put(key, handler)
            is ChannelHandlerAdapter -> feedChannelHandlers.put(key, handler)
        }
    }

    fun addUserHandler(id: String, handler: ChannelEventHandler) {
        val key = id
        // ChannelMessageHandler is tested first, so a handler that is also a
        // ForwardingChannelHandler lands only in the message group.
        if (handler is ChannelMessageHandler) {
            messageChannelHandlers.put(key, handler)
        } else if (handler is ForwardingChannelHandler) {
            sessionHandlers.put(key, handler)
        } else { // ChannelEventHandler
            baseHandlers.put(key, handler)
        }
    }

    /**
     * With isChannel true the key is removed from the message, session and base groups, and the
     * message handler is returned if there was one, otherwise the session handler; the base
     * group's removal result is never returned. With false, the group, open and feed groups are
     * cleared of the key and the first non-null handler is returned.
     */
    fun removeHandler(isChannel: Boolean, key: String): BaseChannelHandler? {
        if (isChannel) {
            val messageHandler = messageChannelHandlers.remove(key)
            val sessionHandler = sessionHandlers.remove(key)
            baseHandlers.remove(key)
            return messageHandler ?: sessionHandler
        } else {
            val groupHandler = groupChannelHandlers.remove(key)
            val openHandler = openChannelHandlers.remove(key)
            val feedHandler = feedChannelHandlers.remove(key)

            return groupHandler ?: openHandler ?: feedHandler
        }
    }

    fun updateMessageMetaArray(
        channel: BaseChannel,
        command: MessageUpdateCommand,
        responseHandler: ResultCallback<UpdateMessageCommand>
    ) {
        // A reply of the wrong command type is reported as a MalformedDataException failure. Once
        // the reply is an UpdateMessageCommand, the caller always gets Success(received), even if
        // local processing below throws a SendbirdException.
        requestQueue.sendCommand(true, command) { result ->
            when (result) {
                is Response.Success -> {
                    val received = result.value
                    // A reply that is not an UpdateMessageCommand is reported as a failure, and
                    // this return skips all local processing.
                    if (received !is UpdateMessageCommand) {
                        MalformedDataException(
                            "Failed to parse response in updateMessage() for meta array keys. updateCommand=${command.buildBody()}," +
                                " received=$received"
                        ).also {
                            Logger.w(it.message)
                            responseHandler.onResult(Response.Failure(it))
                        }
                        return@sendCommand
                    }
                    try {
                        Logger.d("handleUpdateMessageResponse(command: $received, channel: ${channel.describe()})")

                        val message = MessageFactories.instance.createFromCommand(context, this, received)

                        // A null or non-BaseMessage result becomes a MalformedDataException. The
                        // catch below swallows it, and the caller still gets Success.
                        if (message !is BaseMessage) {
                            throw MalformedDataException("Failed to create BaseMessage in handleUpdateMessageResponse() with command [${received.payload}]")
                                .also {
                                    Logger.w(it.message)
                                }
                        }
                        val currentUser = context.currentUser
                        if (BaseMessage.isSentBy(message, currentUser)) {
                            message.sender?.run {
                                currentUser?.update(this)
                            }
                        }

                        // The pinned-message result is computed once and used by both the
                        // group/feed and open branches.
                        val pinnedMessageUpdated = tryUpdateLatestPinnedMessage(channel, message)
                        when (channel) {
                            is GroupChannel, is FeedChannel -> {
                                val lastMessageUpdated = channel.withChannelType { groupChannel ->
                                    val sender = message.sender
                                    // If the sender is a known member, that member's data is
                                    // refreshed from the message sender before the message is
                                    // cached.
                                    val member = groupChannel.getMember(sender?.userId)
                                    if (sender != null && member != null) {
                                        member.update(sender)
                                    }

                                    cacheManager.upsertMessages(
                                        channel,
                                        listOf(message)
                                    )

                                    val lastMessage = groupChannel.lastMessage
                                    // The last message is replaced only when the channel already
                                    // has one. A channel whose lastMessage is null never gets one
                                    // set on this path.
                                    if (lastMessage != null) {
                                        if (message.isLastMessageOlder(groupChannel) ||
                                            isNewerThanChannelLast(message, groupChannel)) {
                                                groupChannel.updateLastMessage(message)
                                                upsertChannel(channel)
                                                return@withChannelType true
                                            }
                                    }
                                    return@withChannelType false
                                } ?: false

                                // Here onMessageUpdated reaches only the message, session and base
                                // groups, unlike handleUpdatedMessage, which uses
                                // dispatchToHandlers.
                                dispatchToChannelHandlers { it.onMessageUpdated(channel, message) }
                                if (lastMessageUpdated || pinnedMessageUpdated) {
                                    dispatchToHandlers { it.onChannelChanged(channel) }
                                }
                                if (pinnedMessageUpdated) {
                                    dispatchToGroupHandlers { it.onPinnedMessageUpdated(channel) }
                                }
                            }
                            is OpenChannel -> {
                                // Open channels cache nothing on this path and only report
                                // pinned-message changes to open handlers.
                                if (pinnedMessageUpdated) {
                                    dispatchToOpenHandlers { it.onChannelChanged(channel) }
                                }
                                if (pinnedMessageUpdated) {
                                    dispatchToOpenHandlers { it.onPinnedMessageUpdated(channel) }
                                }
                            }
                            else -> {}
                        }
                    } catch (e: SendbirdException) {
                    }
                    responseHandler.onResult(Response.Success(received))
                }
                is Response.Failure -> {
                    responseHandler.onResult(result)
                }
            }
        }
    }

    internal fun createChannelCollection(
        params: GroupChannelCollectionCreateParams,
        withEventDispatcher: (((EventDispatcher) -> Unit) -> Unit)
    ) : GroupChannelCollection {

        // Like a message collection, this is tagged with the current user id, or "no_user", and is
        // tracked for later disposal.
        val collection = GroupChannelCollection(
            context,
            this,
            statsCollectorManager,
            withEventDispatcher,
            context.currentUser?.userId ?: "no_user",
            params.query.copy(),
            params.includeEmpty
        )
        collection.setHandler(params.collectionHandler)
        synchronized(collections) {
            collections.add(collection)
        }
        return collection
    }

    /** Channels fetched by a query are told to the channel event handlers (the collections). */
    fun notifyChannelsChanged(channels: List<BaseChannel>) {
        // Each user-level handler receives one onChannelChanged per channel, in list order.
        dispatchToChannelHandlers { handler -> channels.forEach { handler.onChannelChanged(it) } }
    }

    /** The current user's mute in the channel ended: the muted state is cleared and stored. */
    fun leaveUnmuted(channel: GroupChannel) {
        // With no current user only the upsert runs, and the mute state stays as it was.
        context.currentUser?.let { channel.updateMemberMuted(it, false) }
        upsertChannel(channel)
    }

    fun startSyncJob() {
        // The previous job is stopped first, so repeated authentication does not leave two timers
        // running.
        syncJob?.stop()
        // Periodically notifies group channels whose typing status has expired.
        syncJob = SyncJob("cm-tss", 1000L, true, { _ ->
            cacheManager.getGroupChannels().forEach { groupChannel ->
                if (groupChannel.hasExpiredTypingStatus()) {
                    // On each tick, every cached group channel whose hasExpiredTypingStatus() is
                    // true produces a typing callback.
                    dispatchToGroupHandlers { it.onTypingStatusUpdated(groupChannel) }
                }
            }
        }, null)
        syncJob?.start()
    }

    fun disposeOtherUserCollections() {
        // Collections whose userId differs from the logged-in user are removed and disposed.
        // Example: with current user "alice", collections tagged "bob" or "no_user" are disposed
        // and "alice" ones are kept. With no current user nothing happens.
        context.currentUser?.let { currentUser ->
            synchronized(collections) {
                val disposed = collections.filter { it.userId != currentUser.userId }
                collections.removeAll { it.userId != currentUser.userId }
                disposed.forEach {
                    Logger.dev("Logged in with different userId. disposing ${it.describe()}")
                    it.dispose(true)
                }
            }
        }
    }

    fun startLocalCachingJobs(exception: SendbirdException?, connectId: String) {
        Logger.i("[$connectId] startLocalCachingJobs(), exception: $exception")
        Logger.v(exception)
        // The DB is loaded at most once until memory is cleared. The flag is set after the message
        // sender has loaded and before onLoadedFromDb runs.
        if (!localCachingStarted.get()) {
            Logger.d("[$connectId] loading from db")
            cacheManager.loadFromDb(context.isAutoResendEnabled())

            messageManager.load()

            localCachingStarted.set(true)
            cacheManager.onLoadedFromDb()
        }

        // Channel sync, message sync and the sender start only when connecting gave no exception.
        // On an exception, cached data is still loaded but nothing syncs.
        if (exception == null) {
            cacheManager.startChannelSync()
            cacheManager.startMessageSync()

            messageManager.start()
        }
    }

    fun stopLocalCachingJobs(clearCache: CacheMode) {
        Logger.i("stopLocalCachingJobs() clearCache=$clearCache")
        // The message sender stops in every cache mode.
        messageManager.stop()

        // Clearing memory resets the flag, so the next start reloads from the DB. DB_ONLY leaves
        // the flag set.
        if (clearCache == CacheMode.MEMORY_ONLY || clearCache == CacheMode.DB_AND_MEMORY) {
            cacheManager.clearMemoryCache()
            localCachingStarted.set(false)
        }

        // Sync jobs are stopped before the DB is cleared. pendingTask runs only after the DB and
        // CacheInfo have been cleared.
        if (clearCache == CacheMode.DB_ONLY || clearCache == CacheMode.DB_AND_MEMORY) {
            cacheManager.stopSyncJobs()
            messageManager.clear()

            Logger.d("clearing db caches.")
            cacheManager.clearDb()
            CacheInfo.reset()
            ChatClient.pendingTask?.run()
        }
    }

    private fun handleLeaveEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleLeaveEvent(event: $event, channel: ${channel.describe()})")
        if (channel !is GroupChannel) return
        val data = event.data ?: return
        val member = Member(context, data)
        val channelObject = event.channelObject
        // A full channel object in the event is applied directly. Otherwise a super channel takes
        // counts from the event data, and any other channel removes the member and recounts.
        if (channelObject != null) {
            channel.applyJson(channelObject)
        } else {
            if (channel.isSuper()) {
                channel.updateMemberCounts(data, event.ts)
            } else {
                channel.removeMember(member)
                channel.updateJoinedMemberCount()
            }
        }
        event.hasBot?.let {
            channel.setHasBot(it)
        }
        event.hasAiBot?.let {
            channel.setHasAiBot(it)
        }
        // This follows the same three-way rule as a ban: connected gives LEFT and an upsert,
        // disconnected gives LEFT and removal, and logged out gives NONE and removal.
        if (context.currentUser?.userId == member.userId) {
            channel.run {
                setUnreadMentionCount(0)
                setUnreadMessageCount(0)
                setInvitedAt(0L)
                setJoinedAt(0L)
                if (context.isLoggedIn) {
                    setMyMemberState(MemberState.LEFT)
                    if (context.isSocketConnected) {
                        upsertChannel(channel)
                    } else {
                        cacheManager.deleteChannel(
                            channel.url,
                            channel.isUnreadMentionCountEnabled()
                        )
                    }
                } else {
                    setMyMemberState(MemberState.NONE)
                    cacheManager.deleteChannel(
                        channel.url,
                        channel.isUnreadMentionCountEnabled()
                    )
                }
            }
        } else {
            upsertChannel(channel)
        }

        // The leaver's typing state is cleared. onTypingStatusUpdated is sent only if that
        // actually changed anything.
        val update = channel.updateTypingStatus(member, false)

        dispatchToGroupHandlers { it.onUserLeft(channel, member) }

        // Member-count callbacks follow a leave only for broadcast channels.
        if (channel.isBroadcast()) {
            dispatchToGroupHandlers { it.onChannelMemberCountChanged(listOf(channel)) }
        }

        if (update) {
            dispatchToGroupHandlers { it.onTypingStatusUpdated(channel) }
        }
    }

    private fun handleJoinEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleJoinEvent(event: $event, channel: ${channel.describe()})")
        if (channel !is GroupChannel) return
        val list = event.joinedMembers
        // An empty joined list means nothing is done at all, not even the bot flag updates.
        if (list.isEmpty()) {
            return
        }
        // A super channel applies counts once for the whole event from its data. A non-super
        // channel instead adds each member and recounts in the loop below.
        if (channel.isSuper()) {
            event.data?.run {
                channel.updateMemberCounts(this, event.ts)
            }
        }
        event.hasBot?.let {
            channel.setHasBot(it)
        }
        event.hasAiBot?.let {
            channel.setHasAiBot(it)
        }
        list.forEach { member ->
            if (!channel.isSuper()) {
                channel.addMember(member, event.ts)
                channel.updateJoinedMemberCount()
            }
            // Each joined member who is the current user sets the channel state to JOINED.
            if (context.currentUser?.userId == member.userId) {
                channel.setMyMemberState(MemberState.JOINED)
            }
        }

        upsertChannel(channel)
        dispatchToGroupHandlers { it.onUserJoined(channel, list) }
        if (channel.isBroadcast()) {
            dispatchToGroupHandlers { it.onChannelMemberCountChanged(listOf(channel)) }
        }
    }

    private fun handleInviteEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleInviteEvent(event: $event, channel: ${channel.describe()})")
        // Open channels are ignored. Any other channel reaching this point is upserted, but only
        // group channels produce the invitation callback.
        if (channel is OpenChannel) return
        if (channel is GroupChannel) {
            if (channel.isSuper()) {
                event.data?.let {
                    channel.updateMemberCounts(it, event.ts)
                }
            }
        }
        val inviter = event.inviter

        val invitees = mutableListOf<Member>()
        // invitees holds only the invitees that the withChannelType block handled. A null result
        // adds nothing.
        event.invitees.forEach { invitee ->
            channel.withChannelType { groupChannel ->
                groupChannel.addMember(invitee, event.ts)
                invitee
            }?.run(invitees::add)
        }
        if (channel is GroupChannel) {
            event.hasBot?.let {
                channel.setHasBot(it)
            }
            event.hasAiBot?.let {
                channel.setHasAiBot(it)
            }
        }

        upsertChannel(channel)

        if (channel is GroupChannel) {
            dispatchToGroupHandlers { it.onUserReceivedInvitation(channel, inviter, invitees) }
        }
    }

    private fun handleDeclineInviteEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleDeclineInviteEvent(event: $event, channel: ${channel.describe()})")
        if (channel is OpenChannel) return
        val inviter = event.inviter
        // A missing invitee stops handling. Member removal, recount and upsert happen only for
        // channel types that withChannelType accepts.
        val invitee = event.invitee ?: return
        channel.withChannelType { groupChannel ->
            groupChannel.removeMember(invitee)
            groupChannel.updateJoinedMemberCount()
            upsertChannel(channel)
        }

        if (channel is GroupChannel) {
            dispatchToGroupHandlers { it.onUserDeclinedInvitation(channel, inviter, invitee) }
        }
    }

    private fun handleEnterExitEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleEnterExitEvent(event: $event, channel: ${channel.describe()}) participantCount: ${event.participantCount}")
        // Only open channels are handled, and an event without user data is ignored.
        if (channel !is OpenChannel) return
        val data = event.data ?: return
        val user = User(context, data)

        event.participantCount?.let {
            channel.participantCount = it.toInt()
        }

        if (event.category == ChannelEventCategory.CHANNEL_ENTER) {
            dispatchToOpenHandlers { it.onUserEntered(channel, user) }
        } else {
            dispatchToOpenHandlers { it.onUserExited(channel, user) }
        }

        // The participant-count callback is sent even when the event carried no participantCount
        // and the count was left as it was.
        dispatchToOpenHandlers { it.onChannelParticipantCountChanged(listOf(channel)) }
    }

    private fun handleMuteEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleMuteEvent(event: $event, channel: ${channel.describe()})")
        // Feed channels are ignored. Only group channels store the new muted state; open channels
        // just get callbacks.
        if (channel is FeedChannel) return
        val mute = event.category == ChannelEventCategory.USER_CHANNEL_MUTE
        val data = event.data ?: return

        val user = if (mute) RestrictedUser(context, data, RestrictionType.MUTED) else User(context, data)

        if (channel is GroupChannel) {
            channel.updateMemberMuted(user, mute)
            upsertChannel(channel)
        }

        if (mute) {
            dispatchToHandlers(false) { it.onUserMuted(channel, user) }
        } else {
            dispatchToHandlers(false) { it.onUserUnmuted(channel, user) }
        }
    }

    private fun handleMetaCountersEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleMetaCountersEvent(event: $event, channel: ${channel.describe()})")
        // Meta counters change no local state and nothing is upserted. Each non-empty set of
        // counters or keys produces its own callback.
        if (channel is FeedChannel) return
        val createdCounters = event.createdMetaCounters
        val updatedCounters = event.updatedMetaCounters
        val deletedKeys = event.deletedMetaCounterKeys

        if (createdCounters.isNotEmpty()) {
            dispatchToHandlers(false) { it.onMetaCountersCreated(channel, createdCounters) }
        }

        if (updatedCounters.isNotEmpty()) {
            dispatchToHandlers(false) { it.onMetaCountersUpdated(channel, updatedCounters) }
        }

        if (deletedKeys.isNotEmpty()) {
            dispatchToHandlers(false) { it.onMetaCountersDeleted(channel, deletedKeys) }
        }
    }

    private fun handleMetaDataEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handleMetaDataEvent(event: $event, channel: ${channel.describe()})")
        if (channel is FeedChannel) return
        val createdMetaData = event.createdMetaData
        val updatedMetaData = event.updatedMetaData
        val deletedKeys = event.deletedMetaDataKeys

        // Created, updated and deleted entries are all applied with the event timestamp. The
        // channel is upserted if any of the three is non-empty.
        channel.putMetaData(createdMetaData, event.ts)
        channel.putMetaData(updatedMetaData, event.ts)
        channel.deleteMetaData(deletedKeys, event.ts)

        if (createdMetaData.isNotEmpty() || updatedMetaData.isNotEmpty() || deletedKeys.isNotEmpty()) {
            upsertChannel(channel)
        }

        if (createdMetaData.isNotEmpty()) {
            dispatchToHandlers(false) { it.onMetaDataCreated(channel, createdMetaData) }
        }

        if (updatedMetaData.isNotEmpty()) {
            dispatchToHandlers(false) { it.onMetaDataUpdated(channel, updatedMetaData) }
        }

        if (deletedKeys.isNotEmpty()) {
            dispatchToHandlers(false) { it.onMetaDataDeleted(channel, deletedKeys) }
        }
    }

    private fun handlePinMessageUpdatedEvent(
        event: ChannelEvent,
        channel: BaseChannel
    ) {
        Logger.d("handlePinMessageUpdatedEvent(event: $event, channel: ${channel.describe()})")
        if (channel is FeedChannel) return
        val data = event.data ?: return
        // Only a real change to the pinned message triggers an upsert, followed by pinned and
        // channel-changed callbacks to the type-specific group.
        if (channel.updatePinnedMessage(data, event.ts)) {
            upsertChannel(channel)
            if (channel is GroupChannel) {
                dispatchToGroupHandlers { it.onPinnedMessageUpdated(channel) }
                dispatchToGroupHandlers { it.onChannelChanged(channel) }
            } else if (channel is OpenChannel) {
                dispatchToOpenHandlers { it.onPinnedMessageUpdated(channel) }
                dispatchToOpenHandlers { it.onChannelChanged(channel) }
            }
        }
    }

    /**
     * Alias for setCacheContext.
     */
    fun initialize(context: Context, handler: InitResultHandler) = setCacheContext(context, handler)

    /**
     * Alias for removeHandler with the same return value.
     */
    fun removeChannelHandler(isChannel: Boolean, key: String): BaseChannelHandler? = removeHandler(isChannel, key)

    /**
     * Alias for addChannelEventHandler.
     */
    fun addChannelHandler(key: String, handler: BaseChannelHandler) = addChannelEventHandler(key, handler)

    /**
     * Delegates to the message-collection overload of createGroupChannelCollection, so the
     * page-size defaults and registration apply here too.
     */
    fun createMessageCollection(
        channel: GroupChannel,
        createParams: MessageCollectionCreateParams,
        withEventDispatcher: (((EventDispatcher) -> Unit) -> Unit)
    ): BaseMessageCollection<*> = createGroupChannelCollection(channel, createParams, withEventDispatcher)

    /**
     * This overload, chosen by parameter type, builds a channel-list collection rather than a
     * message collection.
     */
    internal fun createGroupChannelCollection(
        params: GroupChannelCollectionCreateParams,
        withEventDispatcher: (((EventDispatcher) -> Unit) -> Unit)
    ): GroupChannelCollection = createChannelCollection(params, withEventDispatcher)
}
