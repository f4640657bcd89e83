/*
 * Syncs the current user's member record and push setting in a group channel, then records the
 * held channel.
 */
package app.broadcast

import app.groupchannel.BaseChannel
import app.groupchannel.GroupChannel
import app.user.CurrentUser

internal class GroupChannelMarkAction(private val currentUser: CurrentUser, private val pushEnabled: Boolean, private val set: MutableSet<BaseChannel>, private val channel: BaseChannel) : (GroupChannel) -> Boolean? {
    override fun invoke(it: GroupChannel): Boolean? {
        val member = it.getMember(currentUser.userId)
        var b: Boolean? = null
        if (member != null)
        {
            member.update(currentUser)
            member.setPushEnabled(pushEnabled)
            b = set.add(channel)
        }
        // Null when the user isn't a member; otherwise true if newly added to the set, false if
        // already present.
        return b
    }
}
