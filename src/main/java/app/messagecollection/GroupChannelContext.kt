package app.messagecollection

/**
 * Group-channel context; it differs from the base only by its toString prefix.
 */
internal class GroupChannelContext(
    collectionEventSource: CollectionEventSource,
    eventDetail: CollectionEvent
) : BaseChannelContext(collectionEventSource, eventDetail) {
    override fun toString(): String = "GroupChannelContext() " + super.toString()
}
