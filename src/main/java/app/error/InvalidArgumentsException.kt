/*
 * Bad-argument error whose fixed code falls outside the fatal 4xxxxx range.
 */
package app.error

internal class InvalidArgumentsException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Invalid arguments. " + additionalMessage,
                cause,
                800110)
