/*
 * Runs block on the receiver while holding its monitor and returns block's result.
 */
package app.concurrency

inline fun <T : Any, R> T.withSynchronized(block: (T.() -> R)) = synchronized(this) {
    block(this)
}
