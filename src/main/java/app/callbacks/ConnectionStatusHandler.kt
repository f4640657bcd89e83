/*
 * Receives connect and disconnect events, and a failed reconnect with its SendbirdException.
 */
package app.callbacks

import app.error.SendbirdException

interface ConnectionStatusHandler {
    fun onConnected()
    fun onDisconnected()
    fun onReconnectFailed(e: SendbirdException)
}
