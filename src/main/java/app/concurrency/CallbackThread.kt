/*
 * Posts work to the main looper through one Handler, which is created on first use and shared by
 * all calls.
 */
package app.concurrency

import android.os.Handler
import android.os.Looper

private val callbackHandler by lazy { Handler(Looper.getMainLooper()) }

/**
 * Runs block with target on the callback (main) thread. A null target does nothing.
 */
fun <T> runOnCallbackThread(target: T?, block: (T) -> Unit) {
    if (target == null) return
    callbackHandler.post { block(target) }
}
