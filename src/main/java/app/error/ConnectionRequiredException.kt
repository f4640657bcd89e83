/*
 * Signals that a connection is needed; its fixed code overrides any cause's code.
 */
package app.error

internal class ConnectionRequiredException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Connection must be made. " + additionalMessage,
                cause,
                800101)
