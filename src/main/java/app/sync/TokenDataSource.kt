/*
 * Chooses where a sync resumes. An empty token counts as absent. Either's Success and Failure
 * serve here only as the two choices, token or timestamp, not as outcomes.
 */
package app.sync

import app.concurrency.Either

/**
 * Where a changelog sync starts: the token of the last page, else a timestamp.
 */
interface TokenDataSource {
    fun getToken(): String?

    fun getDefaultTimestamp(): Long?

    fun clearToken()

    /**
     * The token as Success, else the default timestamp as Failure, else null.
     */
    fun getTokenOrTimestamp(): Either<String, Long>? {
        val token = getToken()
        if (!token.isNullOrEmpty()) return Either.Success(token)
        return getDefaultTimestamp()?.let { Either.Failure(it) }
    }
}
