/*
 * Stores listeners in insertion order under string keys and calls them in that order on broadcast.
 * Keyed listeners come from subscribe or put, while addListener entries get generated keys that
 * are recorded in globalKeys, which clear(false) leaves in place. broadcast works on a snapshot,
 * so a listener added or removed during a broadcast does not change that round.
 */
package app.state

import app.concurrency.IdGenerator
import app.concurrency.runOnCallbackThread
import java.util.concurrent.ConcurrentHashMap

/**
 * Listeners by key, told of events in the order they were added. With onCallbackThread the
 * events reach them on the callback (main) thread, else on the caller's thread.
 */
internal class ListenerBroadcaster<T>(private val onCallbackThread: Boolean) : ListenerRegistry<T> {
    private val listeners: MutableMap<String, T> = java.util.Collections.synchronizedMap(LinkedHashMap())
    /**
     * Keys made by addListener. clear checks this set to decide which entries to spare.
     */
    private val globalKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Without replace, a key that is already taken keeps its listener. */
    override fun subscribe(key: String, listener: T, replace: Boolean) {
        synchronized(listeners) {
            if (replace || !listeners.containsKey(key)) listeners[key] = listener
        }
    }

    fun put(key: String, listener: T) = subscribe(key, listener, true)

    /** Adds a listener under a generated key; it stays on clear(false). */
    override fun addListener(listener: T): T {
        val key = IdGenerator.generate()
        globalKeys.add(key)
        listeners[key] = listener
        return listener
    }

    override fun removeListener(listener: T) {
        // Removes every key that holds an equal listener, not just the first.
        synchronized(listeners) { listeners.values.removeAll { it == listener } }
    }

    override fun getListener(key: String): T? = listeners[key]

    fun remove(key: String): T? = listeners.remove(key)

    fun broadcast(block: T.() -> Unit) {
        // Copied under the lock, so the listeners themselves run outside it.
        val targets = synchronized(listeners) { listeners.values.toList() }
        targets.forEach { listener ->
            if (onCallbackThread) runOnCallbackThread(listener) { it.block() } else listener.block()
        }
    }

    /** Removes the keyed listeners, and with includeGlobal also the ones added by addListener. */
    fun clear(includeGlobal: Boolean) {
        synchronized(listeners) {
            listeners.keys.removeAll { includeGlobal || it !in globalKeys }
            if (includeGlobal) globalKeys.clear()
        }
    }
}
