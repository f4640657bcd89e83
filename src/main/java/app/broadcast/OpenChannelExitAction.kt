/*
 * Turns an open channel exit into a function object. Applied to an open channel handler, it calls
 * onChannelExited with the cast channel and the timestamp.
 */
package app.broadcast

import app.callbacks.OpenChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.OpenChannel

internal class OpenChannelExitAction(private val channel: BaseChannel, private val timestamp: Long) : (OpenChannelHandler) -> Unit {
    override fun invoke(it: OpenChannelHandler) {
        // Throws ClassCastException unless the channel is an OpenChannel; the timestamp passes
        // unchanged.
        it.onChannelExited(channel as OpenChannel, timestamp)
    }
}
