/*
 * Ties the chat client together around at most one connection state manager per user. Construction
 * builds the request queue, command router, API and socket clients, stats manager, cache database
 * and channel manager on first use, then subscribes this instance and those parts to the event
 * dispatcher, app lifecycle and network monitor. Connect requests run on the connection executor,
 * which reuses, replaces or creates the ConnectionStateManager by user id. Every connect path ends
 * in finishConnect, which saves the API host and, with local caching, starts caching jobs on the
 * database executor before calling back. Logout, disconnect and reconnect commands come back
 * through onEvent to stop or restart caching and sync.
 */
package app.sdk

import android.content.Context
import android.util.Log
import app.api.ApiClient
import app.api.CommandRouter
import app.broadcast.ChannelManager
import app.callbacks.BaseChannelHandler
import app.callbacks.ConnectionHandlerListener
import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.broadcast.ChannelSyncManagerImpl
import app.command.AuthenticatedByApiCommand
import app.command.ConnectedCommand
import app.command.ConnectingCommand
import app.command.ConnectingParams
import app.command.ConnectionPendingCommand
import app.command.DisconnectedCommand
import app.command.InternalDisconnectedCommand
import app.command.LogiEventCommand
import app.command.ReconnectedCommand
import app.command.LogoutCommand
import app.command.ReconnectingCommand
import app.concurrency.ApiHosts
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.concurrency.TaskExecutor
import app.concurrency.TimestampLog
import app.config.GroupChannelCollectionCreateParams
import app.config.MessageCollectionCreateParams
import app.connection.ConnectionStateManager
import app.connection.context.LogoutReason
import app.connection.state.ConnectingState
import app.connection.state.DisconnectedState
import app.connection.state.InitializedState
import app.connection.state.InternalDisconnectedState
import app.connection.state.LoggedInState
import app.connection.state.LogoutState
import app.connection.state.ReconnectingState
import app.constant.ConnectionState
import app.datasource.CacheDatabase
import app.datasource.CacheMode
import app.di.ApiClientProvider
import app.di.DbProvider
import app.di.RequestQueueProvider
import app.di.WebSocketClientProvider
import app.error.SendbirdException
import app.event.CommandHandler
import app.event.EventDispatcher
import app.lifecycle.BackgroundCommand
import app.lifecycle.ForegroundCommand
import app.lifecycle.NetworkConnectedCommand
import app.lifecycle.NetworkDisconnectedCommand
import app.listener.InitResultHandler
import app.listener.SessionStateListener
import app.log.Logger
import app.messagecollection.GroupChannelCollection
import app.messagecollection.MessageCollection
import app.preferences.PreferenceStore
import app.core.BaseCommand
import app.protocol.CommandFactory
import app.queue.RequestQueue
import app.session.SessionApi
import app.session.SessionManagerImpl
import app.session.SessionRefreshResult
import app.socket.WebSocketClient
import app.state.ApplicationStateHandler
import app.state.ApplicationStateListener
import app.state.ListenerBroadcaster
import app.state.NetworkConnectionMonitor
import app.state.NetworkStateListener
import stats.StatsManager
import app.message.send.MessageSyncManager
import app.user.CurrentUserManager
import app.user.User
import stats.LocalCacheStat
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

/**
 * Acts as app-state, network, session and command listener itself, so the monitors and dispatcher
 * it subscribes to in init call back into this instance; init casts sessionManager to
 * SessionManagerImpl, so any other SessionApi passed here fails during construction.
 */
internal class SendbirdChatMain(
    appId: String,
    private val applicationStateHandler: ApplicationStateHandler,
    private val networkConnectionMonitor: NetworkConnectionMonitor,
    private val connectionHandlerBroadcaster: ListenerBroadcaster<ConnectionHandlerListener>,
    val context: AppContext,
    val eventDispatcher: EventDispatcher,
    val currentUserManager: CurrentUserManager,
    commandFactory: CommandFactory,
    requestQueueProvider: RequestQueueProvider,
    apiClientProvider: ApiClientProvider,
    webSocketClientProvider: WebSocketClientProvider,
    dbProvider: DbProvider,
    private val sessionManager: SessionApi = SessionManagerImpl(context),
) : ApplicationStateListener, NetworkStateListener, SessionStateListener, CommandHandler, SessionInterface {

    /**
     * Null while no user has a connection; replaced when a different user connects and cleared by
     * destroyConnectionStateManager. Lifecycle and network callbacks treat a non-null value as a
     * live session even when the context reports logged out.
     */
    var connectionManager: ConnectionStateManager? = null

    val statsManager: StatsManager by lazy { StatsManager(context)
    }
    /**
     * First access also creates the request queue, database and stats manager; in practice this
     * happens in init through registerEventHandlers.
     */
    val channelManager: ChannelManager by lazy {
         ChannelManager(
            context,
            requestQueue,
            database,
            statsManager,
        )
    }
    /**
     * Starts on the default host for the app id; connectInternal resets the host on every connect.
     */
    private val apiClient: ApiClient by lazy { apiClientProvider.createApiClient(context, ApiHosts.forAppId(appId), statsManager)
    }
    /**
     * Creating the router forces the API client and socket client into existence.
     */
    private val commandRouter: CommandRouter by lazy {
         CommandRouter(
            context,
            apiClient,
            webSocketClient,
            eventDispatcher,
            commandFactory
        )
    }
    val webSocketClient: WebSocketClient by lazy { webSocketClientProvider.createWebSocketClient(context)
    }
    /**
     * The queue receives this instance, which also implements SessionInterface.
     */
    val requestQueue: RequestQueue by lazy { requestQueueProvider.createRequestQueue(context, commandRouter, this)
    }
    /**
     * Single thread, so caching jobs and their connect callbacks run one at a time in submission
     * order.
     */
    private val dbExecutor: ExecutorService = ExecutorFactory.newSingleExecutor("scm-dbt")
    /**
     * Runs connect tasks; disconnect cancels all of them before it acts.
     */
    private val ceExecutor: TaskExecutor = ExecutorFactory.newTaskExecutor("scm-ce")
    private val connectionGate: ExecutorService = ExecutorFactory.newSingleExecutor("scm-ce")
    /**
     * Opened at the latest when init reaches channelManager; destroy closes it last.
     */
    val database: CacheDatabase by lazy { dbProvider.createDb(context.initParams)
    }

    init {
        // Records checkpoints scm0 to scm8 to time each init step.
        val logger = TimestampLog
        logger.record("scm0")
        (sessionManager as SessionManagerImpl).setSessionStateListener(this)
        logger.record("scm1")
        applicationStateHandler.subscribe(this)
        logger.record("scm2")
        // Reading requestQueue here creates it, and with it commandRouter, apiClient,
        // webSocketClient and statsManager. The lazy declaration order therefore does not matter.
        context.requestQueue = requestQueue
        logger.record("scm3")
        // Records once per instance whether local caching is enabled.
        statsManager.appendStat(LocalCacheStat(context.isLocalCachingEnabled))
        logger.record("scm4")
        // The listener is subscribed before the monitor is registered and refreshed, so the state
        // reported by refresh reaches this instance.
        networkConnectionMonitor.subscribe(this)
        logger.record("scm5")
        // Registered with the application context; destroy unregisters with the same context.
        networkConnectionMonitor.register(context.applicationContext)
        logger.record("scm6")
        networkConnectionMonitor.refresh()
        logger.record("scm7")
        // Subscribing here comes last, after the request queue exists and the network state is
        // known.
        registerEventHandlers()
        logger.record("scm8")
    }

    /**
     * Every branch, including the two that do nothing, ends with the completion handler called on
     * the same thread; command types not listed are ignored.
     */
    override fun onEvent(command: BaseCommand, completionHandler: () -> Unit) {
        Logger.info("onEvent() called with: command = [$command]")
        // Logout clears the user and the cache in DB and memory; both disconnect kinds only stop
        // caching jobs and keep data.
        when (command) {
            is LogoutCommand -> handleLogout()
            is DisconnectedCommand, is InternalDisconnectedCommand -> handleDisconnect()
            is ConnectedCommand -> {
                if (command is ReconnectedCommand) {
                    // A ReconnectedCommand among connected commands marks a reconnect. Caching
                    // jobs restart with no error, and the nanoTime suffix gives each reconnect its
                    // own log tag.
                    startLocalCachingJobs(null, "Re-" + System.nanoTime())
                    ChannelSyncManagerImpl.refresh()
                }
                // Runs for plain connects as well as reconnects, so a stopped message sync resumes
                // on either.
                MessageSyncManager.resume()
            }
            is ConnectionPendingCommand -> {}
            is ReconnectingCommand -> {}
        }
        completionHandler()
    }

    /** The channel sync of this SDK's cache starts again. */
    private fun ChannelSyncManagerImpl.Companion.refresh() = channelManager.cacheManager.startSync()

    /** The message sync of this SDK's cache restarts if it has stopped. */
    private fun MessageSyncManager.Companion.resume() =
        (channelManager.cacheManager.messageSyncManager as? MessageSyncManager)?.restartSyncIfStopped()

    /**
     * Adds a [BaseChannelHandler] under the given identifier.
     */
    fun addHandler(identifier: String, handler: BaseChannelHandler) {
        // Handlers live in the channel manager; this class keeps no copy.
        channelManager.addChannelHandler(identifier, handler)
    }

    /**
     * Connects the given user on the connection executor.
     */
    @Synchronized
    fun connect(
        userId: String,
        accessToken: String?,
        apiHost: String?,
        wsHost: String?,
        connectId: String,
        baseCallback: UserResultCallback?
    ): Future<Unit> {
        // The lock guards only submission; the work runs later on ceExecutor. The Future ends when
        // connectInternal returns, and the connect result arrives through baseCallback.
        return ExecutorUtils.submitSafely(ceExecutor) {
            connectInternal(apiHost, connectId, userId, accessToken, wsHost, baseCallback)
        }
    }

    private fun connectInternal(
        apiHost: String?,
        connectId: String,
        userId: String,
        accessToken: String?,
        wsHost: String?,
        baseCallback: UserResultCallback?
    ) {
        // The saved host is removed before each attempt; finishConnect saves it again only when a
        // user comes back, so a failed connect leaves none saved.
        PreferenceStore.remove("KEY_CURRENT_API_HOST")
        // A null apiHost falls back to the default host for the app id.
        apiClient.setApiHost(apiHost ?: ApiHosts.forAppId(context.appId))
        val currentManager = connectionManager
        Logger.info("[$connectId] SendbirdChatMain connect with $userId")
        // Three cases: no manager yet, same user as the manager, or a different user.
        if (currentManager == null) {
            Logger.info("[$connectId] No connected user")
            // With caching on, a missing or different cached user triggers handleLogout first.
            // Example: cache holds alice, connect bob, so the cache and preferences are cleared;
            // connect alice, so the cache is kept.
            if (context.isLocalCachingEnabled) {
                val cachedUser = currentUserManager.currentUser
                if (cachedUser == null || cachedUser.userId != userId) {
                    Logger.info("[$connectId] Had different user cache saved. clearing data")
                    handleLogout()
                }
            }
            // Assigned before connect so commands dispatched during the attempt find this manager
            // through connectionManager.
            val newManager = createConnectionStateManager(userId)
            connectionManager = newManager
            newManager.connect(accessToken, wsHost, connectId) { user, e ->
                onConnectResult(apiHost, connectId, baseCallback, user, e)
            }
        } else if (currentManager.userId == userId) {
            Logger.info("[$connectId] Connect with same user $userId")
            currentManager.connect(accessToken, wsHost, connectId) { user, e ->
                onSameUserConnectResult(apiHost, connectId, baseCallback, user, e)
            }
        } else if (currentManager.userId != userId) {
            Logger.info("[$connectId] Connect with different user ${currentManager.userId}, $userId")
            // The previous user's connection is closed before the new user connects.
            currentManager.disconnect {
                reconnectDifferentUser(currentManager, userId, accessToken, wsHost, connectId, apiHost, baseCallback)
            }
        }
    }

    /**
     * The three result callbacks differ only in logging; each ends in finishConnect.
     */
    private fun onConnectResult(
        apiHost: String?,
        connectId: String,
        baseCallback: UserResultCallback?,
        user: User?,
        e: SendbirdException?
    ) {
        Logger.info("connect result : $user, e: $e")
        finishConnect(user, apiHost, e, connectId, baseCallback)
    }

    private fun onSameUserConnectResult(
        apiHost: String?,
        connectId: String,
        baseCallback: UserResultCallback?,
        user: User?,
        e: SendbirdException?
    ) {
        finishConnect(user, apiHost, e, connectId, baseCallback)
    }

    /**
     * Runs from the old manager's disconnect callback, so the new user's manager is built only
     * after the old connection closed.
     */
    private fun reconnectDifferentUser(
        previousManager: ConnectionStateManager,
        userId: String,
        accessToken: String?,
        wsHost: String?,
        connectId: String,
        apiHost: String?,
        baseCallback: UserResultCallback?
    ) {
        previousManager.destroy()
        val newManager = createConnectionStateManager(userId)
        connectionManager = newManager
        newManager.connect(accessToken, wsHost, connectId) { user, e ->
            onReconnectResult(apiHost, connectId, baseCallback, user, e)
        }
    }

    private fun onReconnectResult(
        apiHost: String?,
        connectId: String,
        baseCallback: UserResultCallback?,
        user: User?,
        e: SendbirdException?
    ) {
        finishConnect(user, apiHost, e, connectId, baseCallback)
    }

    /**
     * Each new manager replaces the request queue's reconnect handler with its own and joins the
     * dispatcher; only destroyConnectionStateManager removes that subscription.
     */
    fun createConnectionStateManager(userId: String?): ConnectionStateManager {
        val connectionStateManager = ConnectionStateManager(
            context,
            userId,
            eventDispatcher,
            webSocketClient,
            currentUserManager,
            this,
            statsManager,
            connectionHandlerBroadcaster
        )
        requestQueue.setReconnectHandler(connectionStateManager::reconnectIfDisconnected)
        eventDispatcher.subscribe(connectionStateManager)
        return connectionStateManager
    }

    fun createChannelCollection(params: GroupChannelCollectionCreateParams): GroupChannelCollection {
        // The lambda runs whatever dispatch the collection supplies against this instance's
        // dispatcher.
        return channelManager.createGroupChannelCollection(params) { dispatch -> dispatch(eventDispatcher) }
    }

    fun createMessageCollection(params: MessageCollectionCreateParams): MessageCollection {
        // The cast requires the channel manager to return a MessageCollection; any other type
        // throws ClassCastException.
        return channelManager.createMessageCollection(params.channel, params) { dispatch -> dispatch(eventDispatcher) } as MessageCollection
    }

    /**
     * De-authenticates from the Sendbird server.
     *
     * @param reason The reason of deauthentication.
     */
    fun deAuthenticateBlocking(
        reason: LogoutReason
    ) {
        // Dispatches LogoutCommand synchronously, which this instance's onEvent answers with
        // handleLogout.
        Logger.debug(
            ">> deAuthenticateBlocking(), reason: " + reason + ", " +
                    "hasSessionKey=" + hasSessionKey() + " " +
                    "hasSavedSessionKey=" + hasSavedSessionKey() + ", " +
                    "currentUser=" + (context.currentUser == null)
        )
        // With no live or saved session key and no current user, nothing is dispatched because
        // there is nothing to log out.
        if (hasSessionKey() || hasSavedSessionKey() || context.currentUser != null) {
            eventDispatcher.dispatch(LogoutCommand(reason), isSynchronous = true)
        }
    }

    /**
     * Listeners and the current user go first so nothing hears the teardown; caching stops before
     * the manager and channel manager are destroyed, and the database closes last, after every
     * user of it stopped. Executors use shutdown, so tasks already submitted may still run.
     */
    fun destroy(cacheMode: CacheMode) {
        connectionHandlerBroadcaster.clear(true)
        currentUserManager.destroy(true)
        Logger.info("SendbirdChatMain destroy called")
        stopLocalCachingJobs(cacheMode)
        destroyConnectionStateManager()
        channelManager.destroy()
        statsManager.destroy()
        commandRouter.destroy()
        dbExecutor.shutdown()
        ceExecutor.shutdown()
        connectionGate.shutdown()
        eventDispatcher.unsubscribe(this)
        applicationStateHandler.unsubscribe(this)
        networkConnectionMonitor.unsubscribe(this)
        networkConnectionMonitor.unregister(context.applicationContext)
        database.close()
    }

    /**
     * Unsubscribes before destroying so the manager gets no further commands; with no manager it
     * only sets the field to null.
     */
    fun destroyConnectionStateManager() {
        Logger.debug("destroy CSM: " + connectionManager)
        connectionManager?.let { connectionStateManager ->
                eventDispatcher.unsubscribe(connectionStateManager)
                connectionStateManager.destroy()
            }
        connectionManager = null
    }

    /**
     * Disconnects from Sendbird server.
     */
    fun disconnect(
        reason: LogoutReason = LogoutReason.NORMAL,
        handler: DisconnectHandler?
    ) {
        // Cancels pending and running connect tasks so a queued connect cannot run after this
        // disconnect.
        ceExecutor.cancelAll(true)
        val connectionStateManager = connectionManager
        Logger.info(
            "Disconnect - connectionStateManager exists:" + (connectionStateManager != null)
        )
        // Without a manager there is no socket to close, so the session is cleared directly and
        // the handler is called at once.
        if (connectionStateManager != null) {
            connectionStateManager.disconnect(reason, handler)
        } else {
            deAuthenticateBlocking(reason)
            handler?.onDisconnected()
        }
    }

    /**
     * A null manager maps to CLOSED, like the initialized, disconnected and logout states.
     */
    val connectionState: ConnectionState
        get() {
            val state = connectionManager?.stateReference?.get()
            return when (state) {
                is LoggedInState -> ConnectionState.OPEN
                is ReconnectingState, is ConnectingState -> ConnectionState.CONNECTING
                is InitializedState, is InternalDisconnectedState, is DisconnectedState, is LogoutState, null -> ConnectionState.CLOSED
            }
        }

    fun handleDisconnect() {
        Logger.debug("""handleDisconnect : ${connectionManager?.userId}""")
        // CacheMode.NONE stops jobs but keeps cached data, unlike the DB_AND_MEMORY clear on
        // logout.
        stopLocalCachingJobs(CacheMode.NONE)
    }

    fun handleLogout() {
        Logger.debug("handleLogout()")
        // The last user id becomes an empty string and the current user null before the manager
        // goes away.
        context.lastUserId = ""
        context.currentUser = null
        if (connectionManager != null) {
            destroyConnectionStateManager()
        }
        stopLocalCachingJobs(CacheMode.DB_AND_MEMORY)
        // Clears every preference, including the saved API host.
        PreferenceStore.clear()
    }

    /**
     * Like the network and background callbacks, forwards only when not logged out or a manager
     * still exists.
     */
    override fun onEnterForeground() {
        Logger.info("onEnterForeground")
        context.isForeground = true
        if (!context.isLoggedOut || connectionManager != null) {
            // The command carries whether a manager exists at dispatch time.
            eventDispatcher.dispatch(ForegroundCommand(hasConnectionManager()))
        }
    }

    fun hasConnectionManager(): Boolean {
        return connectionManager != null
    }

    override fun onSessionRefreshed() {
        Logger.debug("SendbirdChatMain.onSessionRefreshed")
        // Ignored when no manager exists.
        connectionManager?.handleSessionRefreshed()
    }

    fun initialize(context: Context, handler: InitResultHandler) {
        channelManager.initialize(context, handler)
    }

    /**
     * Removes the [BaseChannelHandler] registered under the given identifier.
     */
    fun removeHandler(
        identifier: String
    ): BaseChannelHandler? {
        return channelManager.removeChannelHandler(false, identifier)
    }

    /**
     * Subscribes the session-related components to the event dispatcher.
     */
    private fun registerEventHandlers() {
        // General subscriptions first, then five command classes routed to sessionManager by type
        // in addition to its general subscription.
        val dispatcher = eventDispatcher
        dispatcher.subscribe(requestQueue)
        dispatcher.subscribe(sessionManager)
        dispatcher.subscribe(channelManager)
        dispatcher.subscribe(currentUserManager)
        dispatcher.subscribe(statsManager)
        dispatcher.subscribe(this)
        dispatcher.subscribeCommands(
                ConnectingCommand::class.java,
                listOf(sessionManager)
            )
        dispatcher.subscribeCommands(
                ConnectingParams::class.java,
                listOf(sessionManager)
            )
        dispatcher.subscribeCommands(
                LogiEventCommand::class.java,
                listOf(sessionManager)
            )
        dispatcher.subscribeCommands(
                AuthenticatedByApiCommand::class.java,
                listOf(sessionManager)
            )
        dispatcher.subscribeCommands(
                ReconnectedCommand::class.java,
                listOf(sessionManager)
            )
    }

    /**
     * A closed session becomes a disconnect with reason SESSION_TOKEN_REVOKED, passing the
     * caller's handler through.
     */
    override fun onSessionClosed(disconnectHandler: DisconnectHandler) {
        Logger.debug("SendbirdChatMain.onSessionClosed")
        disconnect(LogoutReason.SESSION_TOKEN_REVOKED, disconnectHandler)
    }

    /**
     * Shared end of all three connect paths; the user and error go to the callback unchanged.
     */
    private fun finishConnect(
        user: User?,
        apiHost: String?,
        e: SendbirdException?,
        connectId: String,
        baseCallback: UserResultCallback?
    ) {
        Logger.info(
            "[$connectId] >> setupLocalCachingDataAndNotify(). useLocalCaching: %s, e: %s",
            context.isLocalCachingEnabled,
            Log.getStackTraceString(e)
        )
        // The host is saved only on success, when a user is returned and apiHost was given.
        user?.let {
            apiHost?.let { host ->
                PreferenceStore.putString("KEY_CURRENT_API_HOST", host)
            }
        }
        // Without local caching the callback runs right away on the calling thread.
        if (!context.isLocalCachingEnabled) {
            baseCallback?.onResult(user, e)
            return
        }
        // Caching start and the callback run together on dbExecutor, so the callback follows the
        // jobs' start and results reach callers in connect order.
        val future = ExecutorUtils.submitOrNull(dbExecutor) {
                startLocalCachingJobs(e, connectId)
                baseCallback?.onResult(user, e)
            }
        // The callback still runs when the job could not be scheduled.
        if (future == null) {
            baseCallback?.onResult(user, e)
        }
    }

    override fun onDisconnected() {
        Logger.info("onNetworkDisconnected")
        // Dispatches NetworkDisconnectedCommand under the same guard as the other lifecycle
        // callbacks.
        if (!context.isLoggedOut || connectionManager != null) {
            eventDispatcher.dispatch(NetworkDisconnectedCommand)
        }
    }

    /**
     * Called after connects with the connect error, and after reconnects with a null error and a
     * Re- tag.
     */
    fun startLocalCachingJobs(e: SendbirdException?, connectId: String) {
        Logger.debug(
            "[$connectId] startLocalCachingJobs(), exception: $e, " +
                    "useLocalCache: ${context.isLocalCachingEnabled}, " +
                    "isLoggedOut: ${context.isLoggedOut}"
        )
        Logger.info(
            "[$connectId] startLocalCachingJobs(), exception: ${Log.getStackTraceString(e)}"
        )
        // Jobs start only with caching enabled and the user not logged out; otherwise only the
        // logs remain.
        if (context.isLocalCachingEnabled && !context.isLoggedOut) {
            channelManager.startLocalCachingJobs(e, connectId)
        }
    }

    fun stopLocalCachingJobs(clearCache: CacheMode) {
        Logger.debug("stopLocalCachingJobs(), clearCache: $clearCache")
        // The mode decides what cached data is cleared; jobs stop in every case.
        channelManager.stopLocalCachingJobs(clearCache)
    }

    override fun onConnected() {
        Logger.info("onNetworkConnected")
        if (!context.isLoggedOut || connectionManager != null) {
            // The command carries whether a manager exists when the network returns.
            eventDispatcher.dispatch(NetworkConnectedCommand(hasConnectionManager()))
        }
    }

    override fun onEnterBackground() {
        Logger.info("onEnterBackground")
        // The foreground flag drops before the guard, so it is updated even when nothing is
        // dispatched.
        context.isForeground = false
        if (!context.isLoggedOut || connectionManager != null) {
            eventDispatcher.dispatch(BackgroundCommand)
        }
    }

    override fun onSessionError(sendbirdException: SendbirdException) {
        Logger.debug("SendbirdChatMain.onSessionError")
        // Ignored when no manager exists.
        connectionManager?.handleSessionError(sendbirdException)
    }

    /**
     * The session key methods below all delegate unchanged to sessionManager.
     */
    override fun getSessionKey(): String? {
        return sessionManager.getSessionKey()
    }

    override fun hasSessionKey(): Boolean {
        return sessionManager.hasSessionKey()
    }

    override fun refreshSessionKey(code: Int): Future<SessionRefreshResult>? {
        return sessionManager.refreshSessionKey(code)
    }

    override fun hasSavedSessionKey(): Boolean {
        return sessionManager.hasSavedSessionKey()
    }

    override fun isRefreshingSession(): Boolean {
        return sessionManager.isRefreshingSession()
    }
}
