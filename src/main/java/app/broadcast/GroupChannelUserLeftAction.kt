/*
 * Turns a member leaving a channel into a function object. Applied to a group channel handler, it
 * calls onUserLeft with the cast channel and the member.
 */
package app.broadcast

import app.callbacks.GroupChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.user.Member

internal class GroupChannelUserLeftAction(private val channel: BaseChannel, private val member: Member) : (GroupChannelHandler) -> Unit {
    override fun invoke(it: GroupChannelHandler) {
        // Throws ClassCastException unless the channel is a GroupChannel; the member passes as
        // given.
        it.onUserLeft(channel as GroupChannel, member)
    }
}
