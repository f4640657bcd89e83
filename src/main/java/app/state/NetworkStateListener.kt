/*
 * Callbacks told when the network state turns connected or disconnected.
 */
package app.state

internal interface NetworkStateListener {
    fun onConnected()
    fun onDisconnected()
}
