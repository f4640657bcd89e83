/*
 * A single-method callback, writable as a lambda, for when a disconnect completes.
 */
package app.callbacks

/**
 * Told once the disconnect has finished.
 */
fun interface DisconnectHandler {
    fun onDisconnected()
}
