/*
 * Runs one user's connection state machine. Requests, bus commands, socket callbacks and timer
 * expiries all go through onState, which runs them on the current ConnectionState under this
 * object's lock. The states call back through StateContext to open or close the socket, run
 * timers, change state and notify listeners. changeState publishes each transition as a command on
 * the event bus and to connection handlers. Socket events from any socket other than the last one
 * opened here are dropped.
 */
package app.connection

import app.callbacks.ConnectionHandlerListener
import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.command.ConnectingCommand
import app.command.DisconnectedCommand
import app.command.InternalDisconnectedCommand
import app.command.LogiEventCommand
import app.command.ReconnectedCommand
import app.command.LogoutCommand
import app.command.ReconnectingCommand
import app.concurrency.Either
import app.concurrency.ExecutorFactory
import app.connection.context.ErrorReporter
import app.connection.context.LogoutReason
import app.connection.context.StateContext
import app.connection.state.ConnectingState
import app.connection.state.ConnectionState
import app.connection.state.DisconnectedState
import app.connection.state.InitializedState
import app.connection.state.InternalDisconnectedState
import app.connection.state.LoggedInState
import app.connection.state.LogoutState
import app.connection.state.ReconnectingState
import app.core.BaseCommand
import app.error.SendbirdException
import app.event.CommandHandler
import app.event.EventDispatcher
import app.lifecycle.BackgroundCommand
import app.lifecycle.ForegroundCommand
import app.lifecycle.NetworkConnectedCommand
import app.lifecycle.NetworkDisconnectedCommand
import app.log.LogCategory
import app.log.Logger
import app.queue.ResolutionState
import app.sdk.AppContext
import app.sdk.SessionInterface
import app.socket.WebSocketClient
import app.socket.WebSocketEventListener
import app.state.ListenerBroadcaster
import app.user.CurrentUser
import app.user.CurrentUserManager
import command.LoginEvent
import stats.StatsManager
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Hosts the connection state machine of one user: it feeds the socket, login, app and network
 * events to the current state, and tells the rest of the SDK what the states did.
 */
internal class ConnectionStateManager(
    private val context: AppContext,
    val userId: String?,
    private val eventDispatcher: EventDispatcher,
    private val webSocketClient: WebSocketClient,
    private val currentUserManager: CurrentUserManager,
    private val sessionKeyProvider: SessionInterface,
    private val statsManager: StatsManager,
    private val connectionHandlers: ListenerBroadcaster<ConnectionHandlerListener>,
) : StateContext, CommandHandler, WebSocketEventListener {

    /**
     * Holds the current state; swapped only by changeState.
     */
    val stateReference = AtomicReference<ConnectionState>(InitializedState)

    /**
     * A single thread, so user callbacks run one at a time in the order they were queued.
     */
    private val callbackExecutor = ExecutorFactory.newSingleExecutor("csm-cb")
    /**
     * Runs the connect-timeout and reconnect timers; both are stopped in destroy before it shuts
     * down.
     */
    private val timerExecutor = ExecutorFactory.newSingleScheduledExecutor("csm-t")
    private var connectTimer: ScheduledFuture<*>? = null
    private var reconnectTimer: ScheduledFuture<*>? = null
    /**
     * Counts the scheduled reconnect attempts; reset only by clearReconnectState.
     */
    private var reconnectCount = 0

    /**
     * Set when the machine enters ReconnectingState and cleared only by clearReconnectState; it
     * decides whether a login counts as a reconnect.
     */
    @Volatile
    private var reconnecting = false

    @Volatile
    private var accessToken: String? = null

    @Volatile
    private var wsHost: String? = null

    /** The socket this manager opened last; events of other sockets are dropped. */
    @Volatile
    private var socketId: String? = null

    /**
     * Registered here and removed in destroy, so socket events reach this manager for its whole
     * life.
     */
    init {
        webSocketClient.addListener(this)
    }

    // region requests
    fun connect(
        accessToken: String?,
        wsHost: String?,
        connectId: String,
        callback: (CurrentUser?, SendbirdException?) -> Unit
    ) {
        Logger.info("[$connectId] connect(userId: $userId, wsHost: $wsHost) in ${stateReference.get()}")
        // Stored before the state acts, because connectWebSocket reads them when the state opens
        // the socket.
        this.accessToken = accessToken
        this.wsHost = wsHost
        onState { connect(this@ConnectionStateManager, UserResultCallback { user, e -> callback(user, e) }) }
    }

    fun disconnect(logoutReason: LogoutReason = LogoutReason.NORMAL, handler: DisconnectHandler?) {
        onState { disconnect(this@ConnectionStateManager, logoutReason, handler) }
    }

    /**
     * Starts a reconnect at once when the link is down, e.g. for a request that needs the socket.
     */
    fun reconnectIfDisconnected() {
        onState {
            // Any other state is left alone, so a connect or reconnect already running is not
            // restarted.
            if (this is InternalDisconnectedState || this is DisconnectedState) {
                changeState(ReconnectingState(true))
            }
        }
    }

    fun handleSessionRefreshed() {
        onState { onSessionRefresh(this@ConnectionStateManager) }
    }

    /**
     * Only reports the error; the state is not changed.
     */
    fun handleSessionError(e: SendbirdException) {
        Logger.warn("handleSessionError($e) in ${stateReference.get()}")
        errorReporter.report(e)
    }

    /**
     * Timers are stopped and the listener removed before the socket disconnects, so the disconnect
     * does not feed events back into the machine.
     */
    fun destroy() {
        Logger.debug("destroy ConnectionStateManager($userId)")
        stopConnectTimer()
        stopReconnectTimer()
        webSocketClient.removeListener(this)
        webSocketClient.disconnect()
        timerExecutor.shutdown()
        callbackExecutor.shutdown()
    }

    @Synchronized
    private fun onState(block: ConnectionState.() -> Unit) {
        stateReference.get().block()
    }
    // endregion

    // region bus and socket events
    override fun onEvent(command: BaseCommand, completionHandler: () -> Unit) {
        when (command) {
            is LoginEvent -> onState { onCommand(this@ConnectionStateManager, command) }
            is ForegroundCommand -> onState { onForeground(this@ConnectionStateManager, context.isNetworkConnected) }
            is BackgroundCommand -> onState { onBackground(this@ConnectionStateManager) }
            is NetworkConnectedCommand -> onState { onNetworkChange(this@ConnectionStateManager, true) }
            is NetworkDisconnectedCommand -> onState { onNetworkChange(this@ConnectionStateManager, false) }
        }
        // Other commands are ignored, but the completion handler is always called.
        completionHandler()
    }

    override fun onConnected(webSocketId: String, resolutionState: ResolutionState?) {
        // Only the socket from the latest connectWebSocket may drive the state.
        if (webSocketId != socketId) return
        onState { onWebSocketOpened(this@ConnectionStateManager) }
    }

    override fun onMessage(webSocketId: String, payload: String) {
        // Messages reach the state machine through the command router and the event bus.
    }

    override fun onFailed(webSocketId: String, allowReconnect: Boolean, resolutionState: ResolutionState?, e: SendbirdException) {
        // A failure that follows our own disconnect is expected and changes nothing.
        if (webSocketId != socketId || !allowReconnect) return
        onState { onWebSocketFailed(this@ConnectionStateManager, resolutionState ?: ResolutionState.NEVER_TRIED, e) }
    }

    override fun onClosed(webSocketId: String, allowReconnect: Boolean, e: SendbirdException) {
        if (webSocketId != socketId || !allowReconnect) return
        onState { onWebSocketClosed(this@ConnectionStateManager) }
    }
    // endregion

    // region StateContext
    override val reconnectDelay: Long
        get() = TimeUnit.SECONDS.toMillis(context.timeouts.connectTimeout)

    override val isReconnecting: Boolean
        get() = reconnecting

    /**
     * Only logs the code and message.
     */
    override val errorReporter = ErrorReporter { e ->
        Logger.warn("connection error: ${e.code}, ${e.message}")
    }

    /**
     * A cached user counts only while local caching is enabled.
     */
    override val hasCachedUser: Boolean
        get() = context.isLocalCachingEnabled && currentUserManager.currentUser != null

    override val userCache: CurrentUserManager
        get() = currentUserManager

    override val hasSessionKey: Boolean
        get() = sessionKeyProvider.getSessionKey() != null

    override fun changeState(nextState: ConnectionState) {
        // getAndSet returns the replaced state, for the log line.
        val previous = stateReference.getAndSet(nextState)
        Logger.debug(LogCategory.CONNECTION, "changeState: $previous -> $nextState")
        when (nextState) {
            is ConnectingState -> eventDispatcher.dispatch(ConnectingCommand(userId ?: "", accessToken))
            is ReconnectingState -> {
                reconnecting = true
                eventDispatcher.dispatch(ReconnectingCommand(false))
            }
            is InternalDisconnectedState -> {
                context.isConnected.set(false)
                eventDispatcher.dispatch(InternalDisconnectedCommand(nextState.cause))
            }
            is DisconnectedState -> {
                context.isConnected.set(false)
                eventDispatcher.dispatch(DisconnectedCommand)
                connectionHandlers.broadcast { onDisconnected() }
            }
            else -> {}
        }
        // Runs the new state's entry logic, which may call changeState again.
        nextState.onConnect(this)
        // A state that waits for a session refresh resumes at once when no refresh is running.
        if (nextState is InternalDisconnectedState && stateReference.get() === nextState && !sessionKeyProvider.isRefreshingSession()) {
            nextState.onSessionRefresh(this)
        }
    }

    override fun enqueueCallback(block: () -> Unit) {
        // After destroy() the callback runs on the caller's thread.
        try {
            callbackExecutor.execute(block)
        } catch (e: RejectedExecutionException) {
            block()
        }
    }

    @Throws(SendbirdException::class)
    override fun connectWebSocket() {
        // A manager without a user cannot connect and fails with code 800100.
        val userId = userId ?: throw SendbirdException("No user to connect.", 800100)
        val sessionKey = sessionKeyProvider.getSessionKey()
        // A reconnect logs in with the session key when there is one, a connect with the token.
        val tokenOrKey: Either<Pair<String, String?>, String> =
            if (stateReference.get() is ReconnectingState && sessionKey != null) Either.Failure(sessionKey)
            else Either.Success(userId to accessToken)
        // Remembering the id makes callbacks from earlier sockets fall through the checks above.
        socketId = webSocketClient.connect(tokenOrKey, wsHost)
    }

    /**
     * Replaces any pending connect timer. The expiry reaches the state through onState, so it is
     * serialized with other events.
     */
    override fun scheduleConnect(delay: Long) {
        stopConnectTimer()
        connectTimer = timerExecutor.schedule({ onState { onConnectTimeout(this@ConnectionStateManager) } }, delay, TimeUnit.MILLISECONDS)
    }

    override fun stopConnectTimer() {
        connectTimer?.cancel(false)
        connectTimer = null
    }

    override fun stopReconnectTimer() {
        reconnectTimer?.cancel(false)
        reconnectTimer = null
    }

    override fun scheduleReconnect(): Boolean {
        // After 10 scheduled attempts this returns false, and the caller decides what follows.
        if (reconnectCount >= MAX_RECONNECT_COUNT) return false
        // Back-off: 1, 2, 4, 8, 16 then 20 seconds.
        val delay = minOf(1000L shl minOf(reconnectCount, 5), MAX_RECONNECT_DELAY_MS)
        reconnectCount++
        stopReconnectTimer()
        reconnectTimer = timerExecutor.schedule({ onState { onReconnect(this@ConnectionStateManager) } }, delay, TimeUnit.MILLISECONDS)
        return true
    }

    override fun closeWebSocket() {
        disconnectWebSocket()
        // The current state learns of the close here, not from a socket callback.
        stateReference.get().onWebSocketClosed(this)
    }

    override fun disconnectWebSocket() {
        stopConnectTimer()
        webSocketClient.disconnect()
    }

    override fun clearReconnectState() {
        stopReconnectTimer()
        reconnectCount = 0
        reconnecting = false
    }

    /**
     * The current state handles the reconnect first; then a fresh ReconnectingState is entered.
     */
    override fun reconnectOnce() {
        stateReference.get().onReconnect(this)
        changeState(ReconnectingState(true))
    }

    override fun setLoginSuccess(event: LoginEvent.LoginSuccess) {
        // The user, session key and connected flag are set before the dispatch, so listeners of
        // the login command see them.
        context.currentUser = event.connection.currentUser
        context.sessionKey = event.connection.sessionKey
        context.lastUserId = event.getUserId()
        context.isConnected.set(true)
        // The first login of this manager is a LogiEventCommand, the login of a reconnect a
        // ReconnectedCommand.
        eventDispatcher.dispatch(if (isReconnecting) ReconnectedCommand(event) else LogiEventCommand(event))
    }

    override fun notifyLoggedIn() {
        if (isReconnecting) {
            connectionHandlers.broadcast { onReconnectSucceeded() }
        } else {
            connectionHandlers.broadcast { onConnected() }
        }
        // The pinger starts only after the handlers have been told.
        webSocketClient.startPinger()
    }

    override fun logout(reason: LogoutReason) {
        stopConnectTimer()
        clearReconnectState()
        webSocketClient.disconnect()
        context.isConnected.set(false)
        // Dispatched with isSynchronous set, and before the disconnected broadcast.
        eventDispatcher.dispatch(LogoutCommand(reason), isSynchronous = true)
        connectionHandlers.broadcast { onDisconnected() }
    }

    override fun notifyReconnectStarted() {
        // A manager without a user reports an empty user id.
        connectionHandlers.broadcast { onReconnectStarted(userId ?: "") }
    }

    override fun notifyReconnectFailed() {
        connectionHandlers.broadcast { onReconnectFailed(userId ?: "") }
    }
    // endregion

    override fun toString(): String = "ConnectionStateManager(userId=$userId, state=${stateReference.get()})"

    companion object {
        /**
         * 10 attempts at most, with each delay capped at 20 seconds.
         */
        private const val MAX_RECONNECT_COUNT = 10
        private const val MAX_RECONNECT_DELAY_MS = 20000L
    }
}
