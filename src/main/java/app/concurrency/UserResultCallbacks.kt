/*
 * Delivers one user result to every pending callback, then empties the list.
 */
package app.concurrency

import app.callbacks.UserResultCallback
import app.connection.context.StateContext
import app.error.SendbirdException
import app.user.CurrentUser

/**
 * Tells every waiting callback the result on the context's callback thread, then forgets them.
 */
internal fun MutableList<UserResultCallback>.notifyHandlers(
    context: StateContext,
    user: CurrentUser?,
    e: SendbirdException?
) {
    // The callbacks are copied and the list is cleared before queuing, so callbacks added later
    // are not given this result and the list can be reused at once.
    val callbacks = toList()
    clear()
    context.enqueueCallback { callbacks.forEach { it.onResult(user, e) } }
}
