/*
 * Receives how a session refresh ended: refreshed, failed with an error, or closed, with a handler
 * to run after closing.
 */
package app.listener

import app.callbacks.DisconnectHandler
import app.error.SendbirdException

/**
 * Told how a session refresh ended.
 */
interface SessionStateListener {
    fun onSessionRefreshed()

    fun onSessionError(sendbirdException: SendbirdException)

    /** The session cannot be refreshed and must be closed; the handler runs once it is. */
    fun onSessionClosed(disconnectHandler: DisconnectHandler)
}
