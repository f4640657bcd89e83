/*
 * Events of the connection state machine, each taking the StateContext to act through, so a state
 * object keeps only its own data. The defaults write a debug line under the connection category,
 * tagged with the runtime class name. Overriding states call super first to keep that line.
 * Because the interface is sealed, every state is declared in this module.
 */
package app.connection.state

import app.callbacks.DisconnectHandler
import app.callbacks.UserResultCallback
import app.connection.context.LogoutReason
import app.connection.context.StateContext
import app.error.SendbirdException
import app.log.LogCategory
import app.log.Logger
import app.queue.ResolutionState
import command.LoginEvent

/**
 * One state of the connection state machine. Every event does nothing but log unless the state
 * overrides it; changeState calls onConnect on the state it enters.
 */
sealed interface ConnectionState {
    fun onWebSocketFailed(context: StateContext, resolution: ResolutionState, e: SendbirdException) {
        log("onWebSocketFailed(resolution: $resolution, e: $e)")
    }

    fun onConnectFailed(context: StateContext, e: SendbirdException) {
        log("onConnectFailed(e: $e)")
    }

    fun onConnectTimeout(context: StateContext) {
        log("onConnectTimeout()")
    }

    fun onConnect(context: StateContext) {
        log("onConnect()")
    }

    fun onWebSocketOpened(context: StateContext) {
        log("onWebSocketOpened()")
    }

    fun onBackground(context: StateContext) {
        log("onBackground()")
    }

    fun onForeground(context: StateContext, isConnected: Boolean) {
        log("onForeground(isConnected: $isConnected)")
    }

    fun onNetworkChange(context: StateContext, isConnected: Boolean) {
        log("onNetworkChange(isConnected: $isConnected)")
    }

    fun onSleep(context: StateContext) {
        log("onSleep()")
    }

    fun onSessionRefresh(context: StateContext) {
        log("onSessionRefresh()")
    }

    fun onReconnect(context: StateContext) {
        log("onReconnect()")
    }

    fun onLoginRetry(context: StateContext) {
        log("onLoginRetry()")
    }

    fun onTimeoutRecover(context: StateContext) {
        log("onTimeoutRecover()")
    }

    fun onWebSocketClosed(context: StateContext) {
        log("onWebSocketClosed()")
    }

    /**
     * A state that does not override this never calls the handler, so a disconnect made in such a
     * state is only logged.
     */
    fun disconnect(context: StateContext, logoutReason: LogoutReason, handler: DisconnectHandler?) {
        log("disconnect(reason: $logoutReason)")
    }

    /**
     * The default also drops the callback without calling it.
     */
    fun connect(context: StateContext, callback: UserResultCallback?) {
        log("connect()")
    }

    fun onCommand(context: StateContext, command: LoginEvent) {
        log("onCommand(${command.javaClass.simpleName})")
    }

    /**
     * The runtime class name, so log lines read like "[ReconnectingState] onConnect()".
     */
    fun stateName(): String = javaClass.simpleName

    private fun log(message: String) {
        Logger.debug(LogCategory.CONNECTION, "[${stateName()}] $message")
    }
}
