/*
 * Pairs a channel list query with the handler of the collection opened for it.
 */
package app.config

import app.callbacks.GroupChannelListHandler
import groupchannel.GroupChannelListQuery

/** What a group channel collection is opened with: its query and the handler of its changes. */
class GroupChannelCollectionCreateParams(val query: GroupChannelListQuery) {
    var collectionHandler: GroupChannelListHandler? = null

    /**
     * Read from the query on every access, so it follows later changes to the query's params.
     */
    val includeEmpty: Boolean
        get() = query.params.includeEmpty
}
