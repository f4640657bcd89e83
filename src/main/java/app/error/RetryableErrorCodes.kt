/*
 * Request-error codes that isFatal exempts, so those failures stay retryable.
 */
package app.error

internal object RetryableErrorCodes {
    val codes = setOf(
            900020,
            900500,
            400108,
            400201
    )
}
