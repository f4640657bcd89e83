/*
 * Handles events while a login attempt is in flight, collecting result callbacks and choosing the
 * next state. onConnect opens the web socket and starts a connect timer, and onWebSocketOpened
 * stops that timer. A LoginSuccess command moves to LoggedInState and hands the current user to
 * every queued callback. Each failure path (socket failure or close, timeout, login failure,
 * moving to background) goes through logoutOrGetUserFromCache, which picks the next state and
 * answers the callbacks. The shouldCallReconnectEvent flag, set by lifecycle and network events
 * only when allowReconnecting is true, decides whether a reconnect follows success or failure.
 */
package app.connection.state

import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.concurrency.Milliseconds
import app.concurrency.notifyHandlers
import app.connection.context.LogoutReason
import app.connection.context.LogoutReason.EXTERNAL_DISCONNECT
import app.connection.context.LogoutReason.LOGI_EXCEPTION
import app.connection.context.LogoutReason.NORMAL
import app.connection.context.LogoutReason.WEB_SOCKET_NOT_CONNECTED
import app.connection.context.StateContext
import app.connection.reconnect.ReconnectBypass
import app.error.ConnectionCanceledException
import app.error.ConnectionClosedException
import app.error.DnsFallbackClosedException
import app.error.SendbirdException
import app.error.isAuthFailure
import app.log.LogCategory
import app.log.Logger
import app.queue.ResolutionState
import command.LoginEvent

/**
 * Object representing an in-connecting state in ConnectionStateManager.
 *
 * @param callback   a [UserResultCallback] to be called after connection established.
 */
internal class ConnectingState(
    callback: UserResultCallback?,
    private val allowReconnecting: Boolean
) : ConnectionState {
    /**
     * Starts false and is only ever set to true, by foreground, network change or sleep events
     * when reconnecting is allowed. It makes a successful login call reconnectOnce, makes a
     * failure fallback reserve a reconnect, and tells disconnect to stop the reconnect timer.
     */
    private var shouldCallReconnectEvent = false
    /**
     * Callbacks waiting on this attempt. A null constructor callback is dropped and connect()
     * appends more, so every caller joining an in-flight attempt gets the same result; a callback
     * added twice is notified twice.
     */
    private val handlers = listOfNotNull(callback).toMutableList()

    /**
     * Wraps the socket error so a failure after the fallback DNS resolution becomes
     * DnsFallbackClosedException, while any other resolution becomes ConnectionClosedException;
     * both keep the original message.
     */
    override fun onWebSocketFailed(context: StateContext, resolution: ResolutionState, e: SendbirdException) {
        super.onWebSocketFailed(context, resolution, e)
        logoutOrGetUserFromCache(
            context = context,
            logoutReason = WEB_SOCKET_NOT_CONNECTED,
            exception =
                if (resolution == ResolutionState.FAILED_AFTER_FALLBACK_DNS) DnsFallbackClosedException("onWebSocketFailedUnexpectedly() called when in ConnectingState by '${e.message}'")
                else ConnectionClosedException("onWebSocketFailedUnexpectedly() called when in ConnectingState by '${e.message}'")
        )
    }

    override fun onConnectFailed(context: StateContext, e: SendbirdException) {
        super.onConnectFailed(context, e)
    }

    /**
     * Builds a timeout error, reports it, and treats it like a login exception so the cached-user
     * fallback can still apply.
     */
    override fun onConnectTimeout(context: StateContext) {
        super.onConnectTimeout(context)
        SendbirdException("WebSocket Connection failure [TIMEOUT]", 800190).let {
            context.errorReporter.report(it)
            logoutOrGetUserFromCache(context, LOGI_EXCEPTION, it)
        }
    }

    override fun onConnect(context: StateContext) {
        super.onConnect(context)

        // If opening the socket throws, the attempt ends through the fallback and the return skips
        // starting the connect timer. Otherwise the timer is scheduled with the context's
        // reconnectDelay.
        try {
            context.connectWebSocket()
        } catch (e: SendbirdException) {
            logoutOrGetUserFromCache(context, LOGI_EXCEPTION, e)
            return
        }

        Logger.debug(LogCategory.CONNECTION, "connect timer start(delay: ${Milliseconds.describe(context.reconnectDelay)})")
        context.scheduleConnect(context.reconnectDelay)
    }

    /**
     * Opening the socket only stops the connect timer; the state remains ConnectingState until a
     * LoginEvent arrives.
     */
    override fun onWebSocketOpened(context: StateContext) {
        super.onWebSocketOpened(context)
        context.stopConnectTimer()
    }

    override fun onBackground(context: StateContext) {
        super.onBackground(context)

        // Backgrounding cancels the attempt. stayDisconnected = true keeps the bypass null in both
        // branches of the fallback, so no reconnect is requested.
        logoutOrGetUserFromCache(
            context = context,
            logoutReason = NORMAL,
            exception = ConnectionCanceledException("Moved to background when in ConnectingState."),
            stayDisconnected = true
        )
    }

    override fun onForeground(context: StateContext, isConnected: Boolean) {
        super.onForeground(context, isConnected)

        // Attempts created with allowReconnecting = false, as InitializedState.connect does,
        // ignore this event.
        if (allowReconnecting) {
            shouldCallReconnectEvent = true
        }
    }

    override fun onNetworkChange(context: StateContext, isConnected: Boolean) {
        super.onNetworkChange(context, isConnected)

        // Closing the socket drops the attempt on the old network; the flag set just before lets a
        // later failure reserve a reconnect and a later success call reconnectOnce.
        if (allowReconnecting) {
            shouldCallReconnectEvent = true
            context.closeWebSocket()
        }
    }

    override fun stateName(): String {
        return super.stateName()
    }

    override fun onSessionRefresh(context: StateContext) {
        super.onSessionRefresh(context)
    }

    override fun onReconnect(context: StateContext) {
        super.onReconnect(context)
    }

    /**
     * Moves to LogoutState(NORMAL) whatever logoutReason is passed, and fails all pending
     * callbacks with ConnectionCanceledException before the disconnect handler is queued.
     */
    override fun disconnect(context: StateContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.debug("[${stateName()}] disconnect(reason: $logoutReason, handler: $handler)")
        context.changeState(LogoutState(NORMAL))
        handlers.notifyHandlers(context, null, ConnectionCanceledException("disconnect() called when in ConnectingState."))
        // A set flag is taken as the sign that a reconnect timer may be running.
        if (shouldCallReconnectEvent) {
            context.stopReconnectTimer()
        }

        context.enqueueCallback { handler?.onDisconnected() }
    }

    override fun onLoginRetry(context: StateContext) {
        super.onLoginRetry(context)
    }

    /**
     * Joins the in-flight attempt instead of starting another; the added callback is answered when
     * this attempt succeeds or fails.
     */
    override fun connect(context: StateContext, callback: UserResultCallback?) {
        super.connect(context, callback)
        callback?.let { handlers.add(it) }
    }

    override fun onCommand(context: StateContext, command: LoginEvent) {
        super.onCommand(context, command)
        when (command) {
            is LoginEvent.LoginSuccess -> {
                context.changeState(LoggedInState(command))
                handlers.notifyHandlers(context, command.connection.currentUser, null)

                // Clear reconnect state if state is successfully connected.
                context.clearReconnectState()
                // reconnectOnce runs only after the reconnect state is cleared, so an event seen
                // during login still triggers one reconnect on the fresh connection.
                if (shouldCallReconnectEvent) {
                    context.reconnectOnce()
                }
            }
            is LoginEvent.LoginFailure -> {
                // Login rejections take the same fallback; an auth failure there always leads to
                // LogoutState.
                logoutOrGetUserFromCache(context, LOGI_EXCEPTION, command.exception)
            }
            else -> { /* Do nothing */ }
        }
    }

    override fun onTimeoutRecover(context: StateContext) {
        super.onTimeoutRecover(context)
    }

    override fun onWebSocketClosed(context: StateContext) {
        super.onWebSocketClosed(context)

        // An unexpected close during connecting fails the attempt with the reason
        // WEB_SOCKET_NOT_CONNECTED.
        logoutOrGetUserFromCache(
            context = context,
            logoutReason = WEB_SOCKET_NOT_CONNECTED,
            exception = ConnectionClosedException("onWebSocketClosedUnexpectedly() called when in ConnectingState.")
        )
    }

    override fun onSleep(context: StateContext) {
        super.onSleep(context)
        if (allowReconnecting) {
            shouldCallReconnectEvent = true
        }
    }

    /**
     * Ends the attempt after an error and reports it. If there is no usable cached login (no
     * cached user, an auth failure, or a user cache that is not logged in), the state changes
     * first and then the callbacks receive a null user. Otherwise the callbacks first receive the
     * cached user along with the exception, and then the state changes.
     */
    fun logoutOrGetUserFromCache(
        context: StateContext,
        logoutReason: LogoutReason,
        exception: SendbirdException,
        stayDisconnected: Boolean = false
    ) {
        Logger.dev(
            "logoutOrGetUserFromCache. logoutReason: $logoutReason, " +
                "exception: $exception, stayDisconnected: $stayDisconnected"
        )
        context.errorReporter.report(exception)

        if (
            context.hasCachedUser.not() ||
            exception.isAuthFailure() ||
            context.userCache.isLoggedIn().not()
        ) {
            Logger.dev(
                "logoutOrGetUserFromCache. " +
                    "errorCode: ${exception.code}, hasSessionKey: ${context.hasSessionKey}, " +
                    "shouldCallReconnectEvent: $shouldCallReconnectEvent"
            )

            // Example: a timeout that is not an auth failure, with a session key, reason
            // LOGI_EXCEPTION, stayDisconnected false and the flag true, gives
            // InternalDisconnectedState(ReconnectBypass(forceReconnect = false, reserveReconnect =
            // true)). The same timeout without a session key gives LogoutState(LOGI_EXCEPTION).
            val nextState = when {
                exception.isAuthFailure() -> {
                    LogoutState(logoutReason)
                }

                context.hasSessionKey -> {
                    // Calls from within this class pass NORMAL, WEB_SOCKET_NOT_CONNECTED or
                    // LOGI_EXCEPTION, so EXTERNAL_DISCONNECT comes only from outside callers.
                    when (logoutReason) {
                        EXTERNAL_DISCONNECT -> DisconnectedState
                        else -> {
                            val reconnectBypass = if (stayDisconnected.not() && shouldCallReconnectEvent) {
                                ReconnectBypass(forceReconnect = false, reserveReconnect = true)
                            } else {
                                null
                            }

                            InternalDisconnectedState(reconnectBypass)
                        }
                    }
                }

                else -> {
                    LogoutState(logoutReason)
                }
            }

            context.changeState(nextState)

            handlers.notifyHandlers(context, null, exception)
        } else {
            // This is the cached-user fallback: callers still get a user despite the error. The
            // reconnect state is cleared before the move, and unless stayDisconnected is set, the
            // next state carries a non-forced ReconnectBypass.
            handlers.notifyHandlers(context, context.userCache.currentUser, exception)
            context.clearReconnectState()
            Logger.dev("logoutOrGetUserFromCache. fetched user from cache")
            context.changeState(
                nextState =
                    if (logoutReason == EXTERNAL_DISCONNECT) DisconnectedState
                    else InternalDisconnectedState(
                        reconnectBypass = if (stayDisconnected) null else ReconnectBypass(forceReconnect = false)
                    )
            )
        }
    }

    override fun toString(): String {
        return "${stateName()}(handlerSize=${handlers.size},allowReconnecting=$allowReconnecting)"
    }
}
