/*
 * Lets the JDK default factory create each thread, then renames it prefix-N, where N counts up
 * from 0 separately in every factory instance.
 */
package app.concurrency

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(private val prefix: String) : ThreadFactory {
    private val delegateFactory = Executors.defaultThreadFactory()
    private val counter = AtomicInteger(0)
    override fun newThread(r: Runnable): Thread = delegateFactory.newThread(r).also {
        it.name = "$prefix-${counter.getAndIncrement()}"
    }
}
