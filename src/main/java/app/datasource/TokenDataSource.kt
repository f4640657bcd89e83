package app.datasource

import app.concurrency.Either

/**
 * Where a changelog sync gets the point to continue from: the last token, or else a timestamp.
 */
interface TokenDataSource {
    fun getToken(): String?

    fun getDefaultTimestamp(): Long?

    fun clearToken()
}

/**
 * The token when there is one, else the default timestamp when it is above 0, else null.
 */
fun tokenOrTimestamp(dataSource: TokenDataSource): Either<String, Long>? {
    val token = dataSource.getToken()
    if (!token.isNullOrEmpty()) return Either.Success(token)
    val timestamp = dataSource.getDefaultTimestamp() ?: return null
    return if (timestamp > 0) Either.Failure(timestamp) else null
}
