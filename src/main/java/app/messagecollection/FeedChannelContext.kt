/*
 * A feed-channel form of BaseChannelContext; it only adds a prefix to the string form, and the
 * base class keeps the source and detail.
 */
package app.messagecollection

import app.messagecollection.CollectionEventDetail as CollectionEvent

class FeedChannelContext(
    collectionEventSource: CollectionEventSource,
    eventDetail: CollectionEvent
) : BaseChannelContext(collectionEventSource, eventDetail) {
    override fun toString(): String = "FeedChannelContext() " + super.toString()
}
