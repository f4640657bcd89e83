/*
 * Signals a missing command ack; its fixed code overrides any cause's code.
 */
package app.error

internal class CommandNoAckException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Command received no ack. " + additionalMessage,
                cause,
                800180)
