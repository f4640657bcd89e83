/*
 * Signals a canceled connection; its fixed code replaces any code from the cause.
 */
package app.error

internal class ConnectionCanceledException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Connection has been canceled. " + additionalMessage,
                cause,
                800102)
