/*
 * Idle state that, in the code shown, is entered when a connect attempt ends with
 * EXTERNAL_DISCONNECT. A late onConnect tears the web socket down. A network change to connected
 * moves to a non-forced ReconnectingState, connect() starts a ConnectingState that allows
 * reconnecting, and disconnect() moves to LogoutState with the caller's reason. Every other event
 * only runs the interface default.
 */
package app.connection.state

import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.connection.context.LogoutReason
import app.connection.context.StateContext
import app.error.SendbirdException
import app.log.Logger
import app.queue.ResolutionState
import command.LoginEvent

/**
 * Object representing a disconnected state in ConnectionStateManager.
 *
 */
object DisconnectedState : ConnectionState {
    override fun onWebSocketFailed(context: StateContext, resolution: ResolutionState, e: SendbirdException) {
        super.onWebSocketFailed(context, resolution, e)
    }

    override fun onConnectFailed(context: StateContext, e: SendbirdException) {
        super.onConnectFailed(context, e)
    }

    override fun onConnectTimeout(context: StateContext) {
        super.onConnectTimeout(context)
    }

    /**
     * A connect event is not wanted in this state, so the socket is disconnected rather than left
     * open.
     */
    override fun onConnect(context: StateContext) {
        super.onConnect(context)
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
    }

    override fun onNetworkChange(context: StateContext, isConnected: Boolean) {
        super.onNetworkChange(context, isConnected)

        // Losing the network is ignored; only regaining it starts a non-forced reconnect.
        if (isConnected) {
            context.changeState(ReconnectingState(false))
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
     * Unlike ConnectingState, this passes the caller's logoutReason on to LogoutState; the handler
     * runs through enqueueCallback after the state change.
     */
    override fun disconnect(context: StateContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.debug("[${stateName()}] disconnect(reason: $logoutReason, handler: $handler)")
        context.changeState(LogoutState(logoutReason))
        context.enqueueCallback { handler?.onDisconnected() }
    }

    override fun onLoginRetry(context: StateContext) {
        super.onLoginRetry(context)
    }

    override fun connect(context: StateContext, callback: UserResultCallback?) {
        super.connect(context, callback)
        // allowReconnecting = true lets lifecycle and network events during the new attempt
        // request a reconnect.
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
    }
}
