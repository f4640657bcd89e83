/*
 * Function object that calls onCleared on whatever channel handler it is applied to.
 */
package app.messagecollection

import app.callbacks.GenericChannelHandler

internal class CloseAction : (GenericChannelHandler<*, *, *>) -> Unit {

    override fun invoke(handler: GenericChannelHandler<*, *, *>) {
        handler.onCleared()
    }
}
