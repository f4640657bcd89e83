/*
 * Completes a string-list callback with a null result and the exception captured at construction.
 */
package app.messagecollection

import app.callbacks.StringListCallback
import app.error.SendbirdException

internal class HandlerInvoker(private val exception: SendbirdException) : (StringListCallback) -> Unit {

    override fun invoke(callback: StringListCallback) {
        callback.onResult(null, exception)
    }
}
