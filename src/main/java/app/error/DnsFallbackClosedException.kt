/*
 * Signals a close after DNS fallback; its fixed code overrides any cause's code.
 */
package app.error

internal class DnsFallbackClosedException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Connection closed after dns fallback. " + additionalMessage,
                cause,
                800201)
