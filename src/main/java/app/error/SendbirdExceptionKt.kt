package app.error

/**
 * Login codes plus 400302. Unlike isSessionOrLoginError, 400309 does not count.
 */
internal fun SendbirdException.isAuthFailure(): Boolean =
        SendbirdException.isLoginError(code) ||
                code == 400302
