/*
 * Predicate that accepts a group channel only when its isPublic flag is true.
 */
package app.messagecollection

import app.groupchannel.GroupChannel

internal class GroupChannelPredicate : (GroupChannel) -> Boolean {

    override fun invoke(groupChannel: GroupChannel): Boolean {
        return groupChannel.isPublic
    }
}
