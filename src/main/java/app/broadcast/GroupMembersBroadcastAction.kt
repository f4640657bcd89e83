/*
 * Announces each listed member as joined to the held group channel, one call per member in list
 * order; an empty list makes no calls.
 */
package app.broadcast

import app.callbacks.GroupChannelHandler
import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.user.Member

internal class GroupMembersBroadcastAction(private val members: List<Member>, private val channel: BaseChannel) : (GroupChannelHandler) -> Unit {
    override fun invoke(it: GroupChannelHandler) {
        Sequence { members.iterator() }.forEach { member ->
            it.onUserJoined(channel as GroupChannel, member)
        }
    }
}
