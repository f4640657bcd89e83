/*
 * Unreachable-server error; its fixed code overrides any cause's code and is never fatal.
 */
package app.error

internal class ServerUnreachableException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Server is unreachable. " + additionalMessage,
                cause,
                800120)
