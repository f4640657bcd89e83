/*
 * Connected state that holds the LoginSuccess that created it; onConnect stores that result in the
 * context and announces it through notifyLoggedIn. Losing the link moves to
 * InternalDisconnectedState with a bypass chosen by cause. A socket failure or close forces a
 * reconnect and a network change requests a non-forced one, while background, onReconnect and a
 * failed connect set no bypass, so a session refresh alone will not restart them. connect()
 * answers at once with the cached user, and disconnect() logs out with the caller's reason.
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
 * Object representing a connected state in ConnectionStateManager.
 *
 */
class LoggedInState(internal val loginSuccess: LoginEvent.LoginSuccess) : ConnectionState {
    override fun onWebSocketFailed(context: StateContext, resolution: ResolutionState, e: SendbirdException) {
        super.onWebSocketFailed(context, resolution, e)
        context.changeState(InternalDisconnectedState(ReconnectBypass(forceReconnect = true)))
    }

    override fun onConnectFailed(context: StateContext, e: SendbirdException) {
        super.onConnectFailed(context, e)
        // The error is kept as the new state's cause, but no bypass is set.
        context.changeState(InternalDisconnectedState(cause = e))
    }

    override fun onConnectTimeout(context: StateContext) {
        super.onConnectTimeout(context)
    }

    override fun onConnect(context: StateContext) {
        super.onConnect(context)
        // The stored LoginSuccess is replayed to the context; no socket is opened here.
        context.setLoginSuccess(loginSuccess)
        context.notifyLoggedIn()
    }

    override fun onWebSocketOpened(context: StateContext) {
        super.onWebSocketOpened(context)
    }

    override fun onBackground(context: StateContext) {
        super.onBackground(context)
        context.changeState(InternalDisconnectedState())
    }

    override fun onForeground(context: StateContext, isConnected: Boolean) {
        super.onForeground(context, isConnected)
    }

    override fun onNetworkChange(context: StateContext, isConnected: Boolean) {
        super.onNetworkChange(context, isConnected)
        // Any network change, even regaining connectivity, drops to InternalDisconnectedState with
        // a non-forced bypass, so a later session refresh starts reconnecting.
        ReconnectBypass(forceReconnect = false)
            .let(::InternalDisconnectedState)
            .also(context::changeState)
    }

    override fun stateName(): String {
        return super.stateName()
    }

    override fun onSessionRefresh(context: StateContext) {
        super.onSessionRefresh(context)
    }

    override fun onReconnect(context: StateContext) {
        super.onReconnect(context)
        context.changeState(InternalDisconnectedState())
    }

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
        // No new attempt is made: the callback is queued with the cached current user and no
        // error.
        context.enqueueCallback { callback?.onResult(context.userCache.currentUser, null) }
    }

    override fun onCommand(context: StateContext, command: LoginEvent) {
        super.onCommand(context, command)
    }

    override fun onTimeoutRecover(context: StateContext) {
        super.onTimeoutRecover(context)
    }

    override fun onWebSocketClosed(context: StateContext) {
        super.onWebSocketClosed(context)
        context.changeState(InternalDisconnectedState(ReconnectBypass(forceReconnect = true)))
    }

    override fun onSleep(context: StateContext) {
        super.onSleep(context)
        // Sleep keeps this state and only announces the login again.
        context.notifyLoggedIn()
    }

    override fun toString(): String {
        return "${stateName()}(userId=${loginSuccess.getUserId()})"
    }
}
