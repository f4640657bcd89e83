/*
 * Each entry announces the reconnect, then either tries at once or waits for the back-off. An
 * attempt opens the socket under the connect timer and ends in a login command, a socket failure,
 * a close or a timeout. Every failure path goes through retryOrFail, which closes the socket and
 * asks the context for another scheduled attempt. The state leaves for LoggedInState on success,
 * for LogoutState on an auth failure or a disconnect, and for InternalDisconnectedState when
 * attempts run out or the app goes to background. The connect() callbacks gathered meanwhile are
 * answered on each exit.
 */
package app.connection.state

import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.concurrency.notifyHandlers
import app.connection.context.LogoutReason
import app.connection.context.StateContext
import app.error.ConnectionCanceledException
import app.error.ConnectionClosedException
import app.error.SendbirdException
import app.error.isAuthFailure
import app.log.Logger
import app.queue.ResolutionState
import command.LoginEvent

/**
 * Logs in again with the session key after the link was lost. A forced reconnect tries at once;
 * otherwise the first try waits for the back-off delay. Failed tries are repeated with back-off
 * until the attempts run out.
 */
internal class ReconnectingState(
    private val forceReconnect: Boolean,
    private val reserveReconnect: Boolean = false
) : ConnectionState {
    /**
     * Callbacks of connect() calls made while reconnecting; told once, on success or failure.
     */
    private val handlers = mutableListOf<UserResultCallback>()

    override fun onConnect(context: StateContext) {
        super.onConnect(context)
        context.notifyReconnectStarted()
        if (forceReconnect) {
            onReconnect(context)
        } else {
            // With no error, retryOrFail reports nothing; it only closes the socket and schedules
            // the first attempt after the back-off delay.
            retryOrFail(context, null)
        }
    }

    /**
     * One attempt: opens the socket and starts the connect timer.
     */
    override fun onReconnect(context: StateContext) {
        super.onReconnect(context)
        try {
            context.connectWebSocket()
        } catch (e: SendbirdException) {
            // Returns before scheduleConnect, so no connect timer runs for a socket that never
            // opened.
            retryOrFail(context, e)
            return
        }
        context.scheduleConnect(context.reconnectDelay)
    }

    override fun onWebSocketOpened(context: StateContext) {
        super.onWebSocketOpened(context)
        // The socket is up; the attempt now waits for the login result in onCommand.
        context.stopConnectTimer()
    }

    override fun onWebSocketFailed(context: StateContext, resolution: ResolutionState, e: SendbirdException) {
        super.onWebSocketFailed(context, resolution, e)
        retryOrFail(context, e)
    }

    override fun onWebSocketClosed(context: StateContext) {
        super.onWebSocketClosed(context)
        retryOrFail(context, ConnectionClosedException("onWebSocketClosedUnexpectedly() called when in ReconnectingState."))
    }

    override fun onConnectTimeout(context: StateContext) {
        super.onConnectTimeout(context)
        retryOrFail(context, SendbirdException("WebSocket Connection failure [TIMEOUT]", 800190))
    }

    override fun onBackground(context: StateContext) {
        super.onBackground(context)
        context.stopReconnectTimer()
        // InternalDisconnectedState gets no cause here, and the waiting callbacks get the cached
        // user together with the cancel error.
        context.changeState(InternalDisconnectedState())
        handlers.notifyHandlers(context, context.userCache.currentUser, ConnectionCanceledException("Moved to background when in ReconnectingState."))
    }

    override fun onCommand(context: StateContext, command: LoginEvent) {
        super.onCommand(context, command)
        when (command) {
            is LoginEvent.LoginSuccess -> {
                context.stopReconnectTimer()
                // The state changes first, so LoggedInState reports the login as a reconnect.
                context.changeState(LoggedInState(command))
                // Waiting connect() callbacks receive the user of the new connection.
                handlers.notifyHandlers(context, command.connection.currentUser, null)
                context.clearReconnectState()
            }
            is LoginEvent.LoginFailure -> {
                if (command.exception.isAuthFailure()) {
                    // The session is no longer accepted, so reconnecting cannot succeed.
                    context.errorReporter.report(command.exception)
                    context.notifyReconnectFailed()
                    // LogoutState's onConnect then runs context.logout with this reason, and the
                    // waiting callbacks get no user.
                    context.changeState(LogoutState(LogoutReason.LOGI_EXCEPTION))
                    handlers.notifyHandlers(context, null, command.exception)
                } else {
                    // Any other login failure counts as a failed attempt and is retried while
                    // attempts remain.
                    retryOrFail(context, command.exception)
                }
            }
        }
    }

    override fun disconnect(context: StateContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.debug("[${stateName()}] disconnect(reason: $logoutReason, handler: $handler)")
        context.stopReconnectTimer()
        // The timer stops first, so no scheduled attempt runs after the logout; the waiting
        // callbacks are then cancelled and the handler is queued last.
        context.changeState(LogoutState(logoutReason))
        handlers.notifyHandlers(context, null, ConnectionCanceledException("disconnect() called when in ReconnectingState."))
        context.enqueueCallback { handler?.onDisconnected() }
    }

    override fun connect(context: StateContext, callback: UserResultCallback?) {
        super.connect(context, callback)
        // Adds a waiting callback without starting another attempt; a null callback is not kept.
        callback?.let { handlers.add(it) }
    }

    /**
     * Closes the socket of the failed attempt and schedules the next one; when no attempt is left
     * the connection stays internally disconnected with the last error as its cause.
     */
    private fun retryOrFail(context: StateContext, e: SendbirdException?) {
        e?.let { context.errorReporter.report(it) }
        context.stopConnectTimer()
        // The socket of the failed attempt is closed before the next attempt is scheduled.
        context.disconnectWebSocket()
        if (!context.scheduleReconnect()) {
            context.notifyReconnectFailed()
            context.clearReconnectState()
            // On a non-forced entry where scheduleReconnect already returns false, e is null, so
            // the state gets no cause and the callbacks get no error.
            context.changeState(InternalDisconnectedState(cause = e))
            handlers.notifyHandlers(context, context.userCache.currentUser, e)
        }
    }

    override fun toString(): String {
        return "${stateName()}(forceReconnect=$forceReconnect, reserveReconnect=$reserveReconnect, handlerSize=${handlers.size})"
    }
}
