/*
 * Delivers a read-receipt update to a group channel handler as a function object. When invoked, it
 * casts the stored channel and passes its timestamp.
 */
package app.broadcast

import app.callbacks.GroupChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel

internal class GroupChannelReadReceiptAction(private val channel: BaseChannel, private val timestamp: Long) : (GroupChannelHandler) -> Unit {
    override fun invoke(it: GroupChannelHandler) {
        // Throws ClassCastException for non-group channels; the timestamp is forwarded unchanged.
        it.onReadReceiptUpdated(channel as GroupChannel, timestamp)
    }
}
