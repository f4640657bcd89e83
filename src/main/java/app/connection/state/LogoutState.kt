/*
 * A terminal state that holds the reason of the logout. Entering it runs context.logout with that
 * reason, disconnect only queues the handler, and connect starts a fresh attempt.
 */
package app.connection.state

import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.connection.context.LogoutReason
import app.connection.context.StateContext
import app.log.Logger

/**
 * The user is logged out: the socket is closed and the session is cleared. Only a new connect
 * leaves this state.
 */
internal class LogoutState(val reason: LogoutReason) : ConnectionState {
    /**
     * Runs on each entry, so every change into a new LogoutState logs out again.
     */
    override fun onConnect(context: StateContext) {
        super.onConnect(context)
        context.logout(reason)
    }

    override fun disconnect(context: StateContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        Logger.debug("[${stateName()}] disconnect(reason: $logoutReason, handler: $handler)")
        // Already logged out; only the handler is queued.
        context.enqueueCallback { handler?.onDisconnected() }
    }

    override fun connect(context: StateContext, callback: UserResultCallback?) {
        super.connect(context, callback)
        // A new ConnectingState with allowReconnecting off; the caller's callback goes with it.
        context.changeState(ConnectingState(callback, allowReconnecting = false))
    }

    override fun toString(): String {
        return "${stateName()}(reason=$reason)"
    }
}
