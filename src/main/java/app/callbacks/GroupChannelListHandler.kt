/*
 * Reports changes to the channel list in batches, each with a GroupChannelContext, and deletions
 * carry only channel URLs, not channel objects.
 */
package app.callbacks

import app.groupchannel.GroupChannel
import app.messagecollection.GroupChannelContext

interface GroupChannelListHandler {

    fun onChannelsAdded(context: GroupChannelContext, channels: List<GroupChannel>)
    fun onChannelsUpdated(context: GroupChannelContext, channels: List<GroupChannel>)
    fun onChannelsDeleted(context: GroupChannelContext, deletedChannelUrls: List<String>)
}
