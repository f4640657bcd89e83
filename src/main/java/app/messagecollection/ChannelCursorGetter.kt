package app.messagecollection

import app.datasource.CacheCursor
import app.groupchannel.GroupChannel

internal class ChannelCursorGetter : (GroupChannel) -> CacheCursor? {

    /**
     * Yields the channel's latestMessageRef, which is null when absent.
     */
    override fun invoke(it: GroupChannel): CacheCursor? {
        return it.latestMessageRef
    }
}
