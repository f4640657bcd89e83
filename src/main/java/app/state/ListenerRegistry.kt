/*
 * Contract for keyed and unkeyed listener registration, removal and lookup.
 */
package app.state

internal interface ListenerRegistry<T> {
    fun subscribe(key: String, listener: T, replace: Boolean = false)
    fun addListener(listener: T): T
    fun removeListener(listener: T)
    fun getListener(key: String): T?
}
