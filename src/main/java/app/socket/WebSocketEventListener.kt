/*
 * Receives socket lifecycle and message events, each tagged with the id of its socket. Failure and
 * close events also say whether reconnecting is allowed and carry the exception.
 */
package app.socket

import app.error.SendbirdException
import app.queue.ResolutionState

/**
 * Events of the websocket, each tagged with the id of the socket it came from.
 */
internal interface WebSocketEventListener {
    fun onConnected(webSocketId: String, resolutionState: ResolutionState?)

    fun onMessage(webSocketId: String, payload: String)

    fun onFailed(webSocketId: String, allowReconnect: Boolean, resolutionState: ResolutionState?, e: SendbirdException)

    fun onClosed(webSocketId: String, allowReconnect: Boolean, e: SendbirdException)
}
