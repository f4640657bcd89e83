package app.session

import app.error.SendbirdException

/**
 * The refresh failed, but the session may still be refreshed later.
 */
data class RefreshError(val error: SendbirdException) : SessionRefreshResult()

/**
 * The session cannot be refreshed any more and must be closed.
 */
data class RefreshFailure(val error: SendbirdException) : SessionRefreshResult()
