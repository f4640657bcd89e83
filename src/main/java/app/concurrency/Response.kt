/*
 * Result of an operation: Success holds a value, and Failure holds a SendbirdException plus
 * whether it came from the fallback API. findError returns that error, or null for Success.
 */
package app.concurrency

import app.error.SendbirdException

sealed class Response<out A> {
    data class Success<out A>(val value: A) : Response<A>() {
        override fun toString(): String = "Response.Success(value: $value)"
    }
    data class Failure(val error: SendbirdException, val fromFallbackApi: Boolean = false) : Response<Nothing>() {
        override fun toString(): String = "Response.Failure(error: $error, fromFallbackApi: $fromFallbackApi)"
    }

    fun findError(): SendbirdException? = (this as? Failure)?.error
}
