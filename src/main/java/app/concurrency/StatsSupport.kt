/*
 * Small concurrency helpers: an already completed future, a null-or-empty check, and list
 * snapshots taken under the list's own monitor.
 */
package app.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

internal object Futures {
    fun <T> immediateFuture(value: T): Future<T> = CompletableFuture.completedFuture(value)
}

internal fun <T> Collection<T>?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

/**
 * A snapshot of the list taken under its lock, so it can be iterated while others change it.
 */
internal fun <T> ArrayList<T>.copy(): List<T> = synchronized(this) { toList() }

/**
 * Gives a consistent snapshot only when writers also synchronize on the same list object.
 */
internal fun <T> copyList(list: MutableList<T>): List<T> = synchronized(list) { list.toList() }
