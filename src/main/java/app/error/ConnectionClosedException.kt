/*
 * Connection-closed error with a fixed code that isFatal never treats as fatal.
 */
package app.error

internal class ConnectionClosedException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Connection closed. " + additionalMessage,
                cause,
                800200)
