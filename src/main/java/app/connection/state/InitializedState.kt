/*
 * A state in which connect() is the only event that leads to another state, and every other event
 * except disconnect runs the interface default. connect() creates a ConnectingState with
 * allowReconnecting = false, so lifecycle and network events during that attempt never set its
 * reconnect flag. disconnect() changes nothing and only queues the handler's onDisconnected
 * callback.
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
 * Object representing an initialized state in ConnectionStateManager.
 *
 */
object InitializedState : ConnectionState {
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
     * There is no state change here. The handler is still answered asynchronously through
     * enqueueCallback, and logoutReason is neither used nor logged.
     */
    override fun disconnect(context: StateContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.debug("[${stateName()}] disconnect(handler: $handler)")
        context.enqueueCallback { handler?.onDisconnected() }
    }

    override fun onLoginRetry(context: StateContext) {
        super.onLoginRetry(context)
    }

    override fun connect(context: StateContext, callback: UserResultCallback?) {
        super.connect(context, callback)
        // Because allowReconnecting is false, a failure in that attempt never gets
        // reserveReconnect = true and a success never calls reconnectOnce.
        context.changeState(ConnectingState(callback, allowReconnecting = false))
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

    override fun toString(): String {
        return "InitializedState"
    }
}
