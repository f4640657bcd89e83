/*
 * Represents a dropped connection that the state machine may recover from itself. It holds an
 * optional ReconnectBypass, which decides whether a session refresh restarts reconnecting, and a
 * cause that only toString reads here. Foreground with the network up, any network change, and
 * sleep each move to ReconnectingState. connect() starts a ConnectingState that allows
 * reconnecting, disconnect() logs out with the given reason, and a stray onConnect disconnects the
 * web socket.
 */
package app.connection.state

import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.connection.context.LogoutReason
import app.connection.context.StateContext
import app.connection.reconnect.ReconnectBypass
import app.error.SendbirdException
import app.log.Logger
import app.queue.ResolutionState
import command.LoginEvent

/**
 * Object representing an internal disconnected state in ConnectionStateManager.
 *
 */
internal class InternalDisconnectedState(
    private val reconnectBypass: ReconnectBypass? = null,
    val cause: SendbirdException? = null
) : ConnectionState {
    override fun onWebSocketFailed(context: StateContext, resolution: ResolutionState, e: SendbirdException) {
        super.onWebSocketFailed(context, resolution, e)
    }

    override fun onConnectFailed(context: StateContext, e: SendbirdException) {
        super.onConnectFailed(context, e)
    }

    override fun onConnectTimeout(context: StateContext) {
        super.onConnectTimeout(context)
    }

    override fun onConnect(context: StateContext) {
        super.onConnect(context)
        // A connect event in this state does not keep the socket; it is disconnected and the state
        // stays unchanged.
        context.disconnectWebSocket()
    }

    override fun onWebSocketOpened(context: StateContext) {
        super.onWebSocketOpened(context)
    }

    override fun onBackground(context: StateContext) {
        super.onBackground(context)
    }

    override fun onForeground(context: StateContext, isConnected: Boolean) {
        super.onForeground(context, isConnected)
        // Reconnects with force when the network is up.
        if (isConnected) {
            context.changeState(ReconnectingState(true))
        }
    }

    override fun onNetworkChange(context: StateContext, isConnected: Boolean) {
        super.onNetworkChange(context, isConnected)
        // Any network change, including a loss, moves to a non-forced ReconnectingState; unlike
        // DisconnectedState, isConnected is not checked.
        context.changeState(ReconnectingState(false))
    }

    override fun stateName(): String {
        return super.stateName()
    }

    override fun onSessionRefresh(context: StateContext) {
        super.onSessionRefresh(context)
        // Only a state built with a bypass resumes here; with a null bypass, a session refresh
        // leaves the state as it is. Example: LoggedInState.onWebSocketClosed builds
        // ReconnectBypass(forceReconnect = true), so a refresh here starts a forced
        // ReconnectingState.
        reconnectBypass?.let { (forceReconnect, reserveReconnect) ->
            context.changeState(ReconnectingState(forceReconnect, reserveReconnect))
        }
    }

    override fun onReconnect(context: StateContext) {
        super.onReconnect(context)
    }

    override fun disconnect(context: StateContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.debug("[${stateName()}] disconnect(reason: $logoutReason, handler: $handler)")
        // The caller's reason is kept for LogoutState, and the handler is queued after the change.
        context.changeState(LogoutState(logoutReason))
        context.enqueueCallback { handler?.onDisconnected() }
    }

    override fun onLoginRetry(context: StateContext) {
        super.onLoginRetry(context)
    }

    override fun connect(context: StateContext, callback: UserResultCallback?) {
        super.connect(context, callback)
        context.changeState(ConnectingState(callback, allowReconnecting = true))
    }

    override fun onCommand(context: StateContext, command: LoginEvent) {
        super.onCommand(context, command)
    }

    override fun onTimeoutRecover(context: StateContext) {
        super.onTimeoutRecover(context)
    }

    override fun onWebSocketClosed(context: StateContext) {
        super.onWebSocketClosed(context)
    }

    override fun onSleep(context: StateContext) {
        super.onSleep(context)
        // Sleep starts a non-forced reconnect without checking the bypass.
        context.changeState(ReconnectingState(false))
    }

    override fun toString(): String {
        return "InternalDisconnectedState(reconnectBypass=$reconnectBypass, cause=$cause)"
    }
}
