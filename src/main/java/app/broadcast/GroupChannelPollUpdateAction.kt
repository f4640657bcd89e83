/*
 * Adapts a poll update into a call on a group channel handler. It is built with a base channel and
 * the event, and casts the channel only when invoked.
 */
package app.broadcast

import app.callbacks.GroupChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.poll.PollUpdateEvent

internal class GroupChannelPollUpdateAction(private val channel: BaseChannel, private val pollEvent: PollUpdateEvent) : (GroupChannelHandler) -> Unit {
    override fun invoke(it: GroupChannelHandler) {
        // Throws ClassCastException unless the channel is a GroupChannel; the poll event passes as
        // is.
        it.onPollUpdated(channel as GroupChannel, pollEvent)
    }
}
