/*
 * Pairs an event source with its detail for one collection update; traceName and isFromEvent
 * default to values read from the source, and subclasses may override them.
 */
package app.messagecollection

import app.messagecollection.CollectionEventDetail as CollectionEvent

sealed class BaseChannelContext(
    val collectionEventSource: CollectionEventSource,
    private val eventDetail: CollectionEvent
) {
    open val traceName: String get() = collectionEventSource.name
    open val isFromEvent: Boolean get() = collectionEventSource.isFromEvent

    override fun toString(): String = "BaseChannelContext(collectionEventSource=$collectionEventSource, traceName='$traceName', isFromEvent=$isFromEvent)"
}
