/*
 * Keeps a collection of channels in step with connection commands and channel events for one user.
 * registerChannelHandlers subscribes a command handler through dispatchAction and adds two channel
 * handlers under ids that include instanceId. The handler callbacks turn each event into a source
 * and detail pair and pass it to overridable hooks, while connection commands go to
 * dispatchCommand and then to the abstract authentication and disconnection hooks. The lifecycle
 * is shared state guarded by lock and cannot change once DISPOSED; checkInitialized uses it to
 * decide whether the collection may be used.
 */
package app.messagecollection

import app.messagecollection.CollectionEventDetail as CollectionEvent
import app.broadcast.ChannelManager
import app.broadcast.ForwardingChannelHandler
import app.broadcast.ChannelMessageHandler
import app.command.AuthenticatedInfo
import app.command.ConnectingParams
import app.command.InternalDisconnectedCommand
import app.command.LogoutCommand
import app.command.NoOpCommand
import app.command.ReconnectingCommand
import app.core.BaseCommand
import app.concurrency.IdGenerator
import app.chat.ChatClient
import app.event.CommandHandler
import app.event.EventDispatcher
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.groupchannel.ChannelType
import app.groupchannel.FeedChannel
import app.groupchannel.GroupChannel
import app.groupchannel.OpenChannel
import app.lifecycle.CollectionLifecycle
import app.log.Logger
import app.message.BaseMessage
import app.sdk.AppContext
import app.user.CurrentUser
import app.user.RestrictionInfo
import app.user.RestrictedUser
import stats.StatsManager

internal sealed class BaseCollection(
    val sdkContext: AppContext,
    val channelHandlerManager: ChannelManager,
    val channelCache: StatsManager,
    private val dispatchAction: ((EventDispatcher) -> Unit) -> Unit,
    val userId: String
) {
    /**
     * Included in both handler ids below, so collections that share one ChannelManager register
     * under different ids when their instanceIds differ, and unregisterHandlers removes only this
     * instance's handlers.
     */
    val instanceId = IdGenerator.generate()
    /**
     * Returns the same object as channelHandlerManager.
     */
    val channelManager: ChannelManager
        get() = channelHandlerManager
    private val channelHandlerId = "COLLECTION_CHANNEL_HANDLER_ID_${instanceId}"
    private val feedChannelHandlerId = "COLLECTION_FEED_CHANNEL_HANDLER_ID_${instanceId}"
    /**
     * Read and written only inside synchronized(lock) through getLifecycle and setLifecycle; it
     * starts at CREATED and does not change again once it is DISPOSED.
     */
    private var lifecycleState: CollectionLifecycle = CollectionLifecycle.CREATED

    /**
     * The lifecycle as subclasses read and set it; setting goes through setLifecycle.
     */
    protected var lifecycle: CollectionLifecycle
        /**
         * The JvmName annotations keep the generated accessors from clashing on the JVM with the
         * explicit getLifecycle() and setLifecycle() functions below.
         */
        @JvmName("lifecycleValue") get() = getLifecycle()
        @JvmName("updateLifecycleValue") set(value) = setLifecycle(value)
    /**
     * Monitor for lifecycleState; because it is protected, subclasses can also synchronize on it.
     */
    protected val lock = Any()
    /**
     * Connects the event dispatcher to dispatchCommand; the completion handler runs only after
     * dispatchCommand returns, so an exception thrown there skips it.
     */
    private val commandHandler: CommandHandler =
        CommandHandler(fun(command: BaseCommand, completionHandler: () -> Unit) {
            dispatchCommand(command)
            completionHandler()
        })

    init {
        Logger.debug("Creating collection(${this.javaClass.simpleName}) for user: $userId. InstanceId: $instanceId")
    }

    /**
     * unregisterHandlers removes everything added here, using the same commandHandler instance and
     * the same two handler ids.
     */
    protected open fun registerChannelHandlers() {
        dispatchAction { dispatcher ->
            dispatcher.subscribe(commandHandler)
        }

        // In this handler, callbacks typed with GroupChannel forward every event, while callbacks
        // that receive a BaseChannel first drop OpenChannel instances, so open channels never
        // reach the hooks from here.
        channelHandlerManager.addUserHandler(id = channelHandlerId, handler = object : ChannelMessageHandler() {
            override fun onMemberCountChanged(groupChannels: MutableList<GroupChannel>) {
                // This is the only callback that reports several channels at once, so it calls
                // onChannelsEvent instead of onChannelEvent.
                this@BaseCollection.onChannelsEvent(CollectionEventSource.EVENT_CHANNEL_MEMBER_COUNT_CHANGED,
                    CollectionEvent.OnChannelMemberCountChanged, groupChannels)
            }

            override fun onDeliveryStatusUpdated(channel: GroupChannel) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_DELIVERY_STATUS_UPDATED,
                    CollectionEvent.OnDeliveryStatusUpdated, channel)
            }

            override fun onPinnedMessageUpdated(channel: GroupChannel) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_PINNED_MESSAGE_UPDATED,
                    CollectionEvent.OnPinnedMessageUpdated, channel)
            }

            override fun onReadStatusUpdated(channel: GroupChannel) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_READ_STATUS_UPDATED,
                    CollectionEvent.OnReadStatusUpdated, channel)
            }

            override fun onTypingStatusUpdated(channel: GroupChannel) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_TYPING_STATUS_UPDATED,
                    CollectionEvent.OnTypingStatusUpdated, channel)
            }

            override fun onUserDeclinedInvitation(
                channel: GroupChannel,
                inviter: CurrentUser?,
                invitee: CurrentUser
            ) {
                // Declining goes through onLeaveChannel with the invitee, so it counts as leaving
                // only when the invitee is the current user; the same routing applies to
                // onUserLeft and onUserBanned.
                this@BaseCollection.onLeaveChannel(CollectionEventSource.EVENT_USER_DECLINED_INVITATION,
                    CollectionEvent.OnUserDeclinedInvitation(inviter, invitee), channel, invitee)
            }

            override fun onUserJoined(channel: GroupChannel, user: CurrentUser) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_USER_JOINED,
                    CollectionEvent.OnUserJoined(user), channel)
            }

            override fun onUserLeft(channel: GroupChannel, user: CurrentUser) {
                this@BaseCollection.onLeaveChannel(CollectionEventSource.EVENT_USER_LEFT,
                    CollectionEvent.OnUserLeft(user), channel, user)
            }

            override fun onUserReceivedInvitation(
                channel: GroupChannel,
                inviter: CurrentUser?,
                invitees: List<CurrentUser>
            ) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_USER_RECEIVED_INVITATION,
                    CollectionEvent.OnUserReceivedInvitation(inviter, invitees), channel)
            }

            override fun onChannelChanged(channel: BaseChannel) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_CHANGED,
                        CollectionEvent.OnChannelChanged, channel)
            }

            override fun onChannelDeleted(channelUrl: String, channelType: ChannelType) {
                // This callback has no channel object, so open channels are filtered out by
                // channelType instead of by a type check.
                if (channelType != ChannelType.OPEN)
                    this@BaseCollection.onChannelDeleted(CollectionEventSource.EVENT_CHANNEL_DELETED,
                        CollectionEvent.OnChannelDeleted, channelUrl, channelType)
            }

            override fun onChannelFrozen(channel: BaseChannel) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_FROZEN,
                        CollectionEvent.OnChannelFrozen, channel)
            }

            override fun onChannelUnfrozen(channel: BaseChannel) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_UNFROZEN,
                        CollectionEvent.OnChannelUnfrozen, channel)
            }

            override fun onMentionReceived(channel: BaseChannel, message: BaseMessage) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_MENTION,
                        CollectionEvent.OnMentionReceived(message), channel)
            }

            override fun onMessageDeleted(channel: BaseChannel, messageId: Long) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onMessageDeleted(CollectionEventSource.EVENT_MESSAGE_DELETED, channel, messageId)
            }

            override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {
                if (channel !is OpenChannel) {
                    // Messages for which toUserMessage yields null are dropped; only the converted
                    // message reaches the hook.
                    BaseMessage.toUserMessage(message)?.let {
                        this@BaseCollection.onMessageReceived(CollectionEventSource.EVENT_MESSAGE_RECEIVED, channel, it)
                    }
                }
            }

            override fun onMessageUpdated(channel: BaseChannel, message: BaseMessage) {
                if (channel !is OpenChannel) {
                    BaseMessage.toUserMessage(message)?.let {
                        // The message is wrapped in a one-element list because the
                        // onMessageUpdated hook takes a list.
                        this@BaseCollection.onMessageUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED, channel,
                            listOf(it))
                    }
                }
            }

            override fun onMetaCountersCreated(channel: BaseChannel, metaCounterMap: Map<String, Int>) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_CREATED,
                        CollectionEvent.OnMetaCountersCreated(metaCounterMap), channel)
            }

            override fun onMetaCountersDeleted(channel: BaseChannel, keys: List<String>) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_DELETED,
                        CollectionEvent.OnMetaCountersDeleted(keys), channel)
            }

            override fun onMetaCountersUpdated(channel: BaseChannel, metaCounterMap: Map<String, Int>) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_UPDATED,
                        CollectionEvent.OnMetaCountersUpdated(metaCounterMap), channel)
            }

            override fun onMetaDataCreated(channel: BaseChannel, metaDataMap: Map<String, String>) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_METADATA_CREATED,
                        CollectionEvent.OnMetaDataCreated(metaDataMap), channel)
            }

            override fun onMetaDataDeleted(channel: BaseChannel, keys: List<String>) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_METADATA_DELETED,
                        CollectionEvent.OnMetaDataDeleted(keys), channel)
            }

            override fun onMetaDataUpdated(channel: BaseChannel, metaDataMap: Map<String, String>) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_METADATA_UPDATED,
                        CollectionEvent.OnMetaDataUpdated(metaDataMap), channel)
            }

            override fun onOperatorUpdated(channel: BaseChannel) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_OPERATOR_UPDATED,
                        CollectionEvent.OnOperatorUpdated, channel)
            }

            override fun onUserBanned(channel: BaseChannel, restrictedUser: RestrictedUser) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onLeaveChannel(CollectionEventSource.EVENT_USER_BANNED,
                        CollectionEvent.OnUserBanned(restrictedUser), channel, restrictedUser)
            }

            override fun onUserMuted(channel: BaseChannel, restrictedUser: RestrictedUser) {
                if (channel !is OpenChannel) {
                    // Only a mute of the current user (taken from sdkContext.currentUser) updates
                    // the collection's own mute state with the restriction info; the channel event
                    // below is sent for every muted user.
                    if (restrictedUser.userId == this@BaseCollection.sdkContext.currentUser?.userId) {
                        this@BaseCollection.onMuteUserChanged(restrictedUser.restrictionInfo)
                    }
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_USER_MUTED,
                        CollectionEvent.OnUserMuted(restrictedUser), channel)
                }
            }

            override fun onUserUnbanned(channel: BaseChannel, user: CurrentUser) {
                if (channel !is OpenChannel)
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_USER_UNBANNED,
                        CollectionEvent.OnUserUnbanned(user), channel)
            }

            override fun onUserUnmuted(channel: BaseChannel, user: CurrentUser) {
                if (channel !is OpenChannel) {
                    if (user.userId == this@BaseCollection.sdkContext.currentUser?.userId) {
                        // A null restriction info tells onMuteUserChanged that the current user is
                        // no longer muted.
                        this@BaseCollection.onMuteUserChanged(null)
                    }
                    this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_USER_UNMUTED,
                        CollectionEvent.OnUserUnmuted(user), channel)
                }
            }

            override fun onChannelHidden(channel: GroupChannel) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_CHANNEL_HIDDEN,
                    CollectionEvent.OnChannelHidden, channel)
            }
        })

        // This second handler has its own id and handles feed channels: it forwards only
        // read-status changes, using the same event source and detail as the group channel case.
        channelHandlerManager.addUserHandler(feedChannelHandlerId, object : ForwardingChannelHandler() {
            override fun onReadStatusUpdated(channel: FeedChannel) {
                this@BaseCollection.onChannelEvent(CollectionEventSource.EVENT_READ_STATUS_UPDATED,
                    CollectionEvent.OnReadStatusUpdated, channel)
            }

            // Received feed channel messages are ignored here.
            @Suppress("EmptyFunctionBlock")
            override fun onMessageReceived(channel: BaseChannel, message: BaseMessage) {  }
        })
    }

    /**
     * Any state can replace any other except DISPOSED, which is final: for example, after
     * dispose(), setLifecycle(INITIALIZED) only logs and the state stays DISPOSED.
     */
    fun setLifecycle(lifecycle: CollectionLifecycle) {
        synchronized(lock) {
            Logger.debug("set lifeCycle: $lifecycle")
            if (this.lifecycleState != CollectionLifecycle.DISPOSED) {
                this.lifecycleState = lifecycle
            } else {
                Logger.debug("already disposed when trying to set $lifecycle")
            }
        }
    }

    /**
     * Returns without throwing when the state is INITIALIZED. Otherwise DISPOSED throws code
     * 800600, CREATED or INITIALIZED_CACHE throw 800100, and any other state falls through without
     * throwing.
     */
    @Throws(SendbirdException::class)
    fun checkInitialized() {
        if (!isInitialized()) {
            when (getLifecycle()) {
                CollectionLifecycle.DISPOSED -> {
                    throw SendbirdException("Collection has been disposed.", 800600)
                }
                CollectionLifecycle.INITIALIZED_CACHE, CollectionLifecycle.CREATED -> {
                    throw SendbirdException("Collection has not been initialized.", 800100)
                }
                else -> { }
            }
        }
    }

    /**
     * Undoes registerChannelHandlers: unsubscribes the same commandHandler and removes both
     * handler ids.
     */
    protected open fun unregisterHandlers() {
        Logger.debug("unregister")
        dispatchAction { dispatcher ->
            dispatcher.unsubscribe(commandHandler)
        }
        channelHandlerManager.removeHandler(true, channelHandlerId)
        channelHandlerManager.removeHandler(true, feedChannelHandlerId)
    }

    /**
     * Sets DISPOSED first, so later lifecycle changes are ignored and checkInitialized throws
     * 800600. It then removes the handlers and detaches this collection from the channel manager.
     */
    open fun dispose(unregisterHandler: Boolean) {
        setLifecycle(CollectionLifecycle.DISPOSED)
        unregisterHandlers()
        channelHandlerManager.removeCollection(this)
    }

    abstract fun dispose()

    /**
     * Reads the state under the same lock that setLifecycle writes under, so callers see the most
     * recently written value.
     */
    fun getLifecycle(): CollectionLifecycle {
        return synchronized(lock) { lifecycleState }
    }

    fun isDisposed(): Boolean {
        return getLifecycle() == CollectionLifecycle.DISPOSED
    }

    /**
     * True only for INITIALIZED; INITIALIZED_CACHE and every other state count as not initialized.
     */
    fun isInitialized(): Boolean {
        Logger.debug("BaseCollection lifecycle: ${this.getLifecycle()}")
        return getLifecycle() == CollectionLifecycle.INITIALIZED
    }

    /**
     * These property forms rename their getters with JvmName so they do not clash on the JVM with
     * the isDisposed() and isInitialized() functions above.
     */
    @get:JvmName("isDisposedValue")
    val isDisposed: Boolean get() = isDisposed()

    @get:JvmName("isInitializedValue")
    val isInitialized: Boolean get() = isInitialized()

    /****************************************** Event Dispatch *****************************************/
    protected open fun dispatchCommand(command: BaseCommand) {
        // Only LogoutCommand reports logout=true to onDisconnected, while internal disconnects and
        // no-op commands report false. Commands of any other type match no branch and are ignored.
        when (command) {
            is AuthenticatedInfo -> {
                onAuthenticated()
            }
            is LogoutCommand -> {
                this.onDisconnected(true)
            }

            is InternalDisconnectedCommand,
            is NoOpCommand -> {
                this.onDisconnected(false)
            }
            is ConnectingParams,
            is ReconnectingCommand -> {
                // fromReconnect is true only for ReconnectingCommand and false for ConnectingParams.
                onAuthenticating(command is ReconnectingCommand)
            }
        }
    }

    // Treats the event as leaving the channel only when the affected user is the current user.
    private fun onLeaveChannel(source: CollectionEventSource, eventDetail: CollectionEvent, channel: BaseChannel, user: CurrentUser) {
        Logger.debug("onLeaveChannel() source: $source, detail: $eventDetail, channel: ${channel.url}, user: ${user.userId}")
        // The comparison uses ChatClient's current user. If that is null, the check fails unless
        // user.userId is also null, and the event is handled as an ordinary channel event.
        if (ChatClient.getCurrentUser()?.userId == user.userId) {
            onChannelLeft(source, eventDetail, channel)
        } else {
            onChannelEvent(source, eventDetail, channel)
        }
    }

    abstract fun onAuthenticating(fromReconnect: Boolean)

    /**
     * Does nothing by default. It receives the single-channel events from both handlers, including
     * leave, decline and ban events that concern users other than the current user.
     */
    open fun onChannelEvent(collectionEventSource: CollectionEventSource, detail: CollectionEvent, channel: BaseChannel){}

    open fun onChannelsEvent(collectionEventSource: CollectionEventSource, detail: CollectionEvent, channels: List<BaseChannel>){}

    open fun onChannelDeleted(collectionEventSource: CollectionEventSource, detail: CollectionEvent, channelUrl: String, channelType: ChannelType){}

    /**
     * Called instead of onChannelEvent when the user who left, declined or was banned is the
     * current user.
     */
    open fun onChannelLeft(collectionEventSource: CollectionEventSource, detail: CollectionEvent, channel: BaseChannel) {}


    /**
     * Receives the current user's mute restriction info, or null when that user is unmuted; it is
     * called before the matching onChannelEvent.
     */
    internal open fun onMuteUserChanged(muteInfo: RestrictionInfo?) {}
    abstract fun onDisconnected(logout: Boolean)
    abstract fun onAuthenticated()


    /**
     * These message hooks are never called for open channels from the main handler, and received
     * or updated messages have already been converted by toUserMessage.
     */
    open fun onMessageReceived(collectionEventSource: CollectionEventSource, channel: BaseChannel, message: BaseMessage) {}
    open fun onMessageDeleted(collectionEventSource: CollectionEventSource, channel: BaseChannel, messageId: Long) {}
    open fun onMessageUpdated(collectionEventSource: CollectionEventSource, channel: BaseChannel, messages: List<BaseMessage>) {}

}
