/*
 * The operations connection states run on the connection that owns them. The context is passed
 * into every state event, so the states do not store it. A state moves the machine with
 * changeState, drives the socket and its connect and reconnect timers, reports errors through
 * errorReporter and notifies subscribers of logins and reconnects. enqueueCallback defers user
 * callbacks. ErrorReporter is a fun interface, so a lambda can serve as one.
 */
package app.connection.context

import app.connection.state.ConnectionState
import app.error.SendbirdException
import app.user.CurrentUserManager
import command.LoginEvent

/**
 * What the connection states may do with the connection they belong to.
 */
interface StateContext {
    val reconnectDelay: Long
    val isReconnecting: Boolean
    val errorReporter: ErrorReporter
    val hasCachedUser: Boolean
    val userCache: CurrentUserManager
    val hasSessionKey: Boolean

    fun changeState(nextState: ConnectionState)
    fun enqueueCallback(block: () -> Unit)

    @Throws(SendbirdException::class)
    fun connectWebSocket()
    fun scheduleConnect(delay: Long)
    fun stopConnectTimer()
    fun stopReconnectTimer()
    fun closeWebSocket()
    fun disconnectWebSocket()

    fun clearReconnectState()
    fun reconnectOnce()

    fun setLoginSuccess(event: LoginEvent.LoginSuccess)
    fun notifyLoggedIn()

    /** Ends the session: tells the subscribers and stops the socket and timers. */
    fun logout(reason: LogoutReason)

    /** Starts the next reconnect attempt after the back-off delay; false when none is left. */
    fun scheduleReconnect(): Boolean
    fun notifyReconnectStarted()
    fun notifyReconnectFailed()
}

/**
 * Where the connection errors go.
 */
fun interface ErrorReporter {
    fun report(e: SendbirdException)
}
