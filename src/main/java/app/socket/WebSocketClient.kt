/*
 * In connect, the Success side of the Either holds a user id with an optional access token, and
 * the Failure side holds a session key. The returned id is the one that later events of that
 * socket carry.
 */
package app.socket

import app.concurrency.Either
import app.error.SendbirdException
import app.state.ListenerRegistry
import command.SbCommand

/**
 * The chat server's websocket. connect takes either a user id with an optional access token, or a
 * session key, and returns the id of the new socket; its events reach the listeners.
 */
internal interface WebSocketClient : ListenerRegistry<WebSocketEventListener> {
    enum class ConnectionState { IDLE, CONNECTING, CONNECTED, CLOSED }

    @Throws(SendbirdException::class)
    fun connect(tokenOrKey: Either<Pair<String, String?>, String>, customWebSocketHostUrl: String?): String?

    @Throws(SendbirdException::class)
    fun send(command: SbCommand)

    fun startPinger()

    fun disconnect()
}
