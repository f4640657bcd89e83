/*
 * Session-revoked error whose fixed code counts as a login error and as fatal.
 */
package app.error

internal class SessionRevokedException(additionalMessage: String, cause: Throwable? = null) :
        SendbirdException("Session had been revoked. " + additionalMessage,
                cause,
                400310)
