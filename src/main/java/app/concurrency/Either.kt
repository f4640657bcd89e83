/*
 * A two-case result type. left and leftOrNull read a Success, right and rightOrNull read a
 * Failure, and each returns null for the other case.
 */
package app.concurrency

/**
 * One of two values. Success holds the left value (a loop count, a token, a result) and Failure
 * the right one (a target timestamp, an error).
 */
sealed class Either<out A, out B> {
    data class Success<out A>(val value: A) : Either<A, Nothing>()

    data class Failure<out B>(val value: B) : Either<Nothing, B>()

    fun left(): A? = (this as? Success)?.value

    fun right(): B? = (this as? Failure)?.value

    fun leftOrNull(): A? = left()

    fun rightOrNull(): B? = right()
}
