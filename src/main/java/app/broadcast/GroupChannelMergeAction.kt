/*
 * Merges an invited member into a group channel from an event and returns the member record to
 * use. When the member is the current user, the channel is unhidden and its own state and invite
 * time are updated first.
 */
package app.broadcast

import app.groupchannel.GroupChannel
import app.groupchannel.HiddenState
import app.user.Member
import app.user.MemberState

internal class GroupChannelMergeAction(private val member: Member, private val channelManager: ChannelManager, private val event: ChannelEvent) : (GroupChannel) -> Member? {
    override fun invoke(it: GroupChannel): Member? {
        val userId = member.userId

        var groupChannel = it
        if (channelManager.context.currentUser?.userId == userId)
        {
            groupChannel.setHiddenState(HiddenState.UNHIDDEN)
            // A user who has already joined stays JOINED; any other state becomes INVITED.
            if (groupChannel.getMyMemberState() != MemberState.JOINED)
            {
                groupChannel.setMyMemberState(MemberState.INVITED)
            }
            val invitedAt = event.invitedAt
            if (invitedAt != null)
            {
                groupChannel.setInvitedAt(invitedAt)
            }
        }
        var channelMember: Member?
        if (!(groupChannel.containsMember(userId) || groupChannel.isSuper))
        {
            groupChannel.addMember(member, event.ts)
        }
        else
        {
            channelMember = groupChannel.getMember(userId)
            if (channelMember != null)
            {
                // only a member without any state is moved to invited
                if (channelMember.getState() != MemberState.NONE)
                {
                    channelMember = null
                }
                channelMember?.setState(MemberState.INVITED)
            }
        }
        // Prefers the channel's stored record; when it holds none, as for a super channel lacking
        // the member, the given member is returned.
        channelMember = groupChannel.getMember(userId)
        if (channelMember != null)
            return channelMember
        return member
    }
}
