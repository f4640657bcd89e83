package app.broadcast

import app.state.ListenerBroadcaster

/**
 * Connection handler registration under the names the channel sync manager uses.
 */
internal fun <T> ListenerBroadcaster<T>.addHandler(key: String, handler: T, replace: Boolean) =
    subscribe(key, handler, replace)

internal fun <T> ListenerBroadcaster<T>.removeHandler(key: String): T? = remove(key)
