/*
 * Receives connection and reconnection events, and reconnect start and failure carry a context
 * string.
 */
package app.callbacks

interface ConnectionHandlerListener {
    fun onConnected()
    fun onDisconnected()
    fun onReconnectStarted(context: String)
    fun onReconnectSucceeded()
    fun onReconnectFailed(context: String)
}
