/*
 * Unsupported-operation error; its fixed code replaces any code carried by the cause.
 */
package app.error

internal class OperationNotSupportedException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Operation not supported. " + additionalMessage,
                cause,
                800111)
