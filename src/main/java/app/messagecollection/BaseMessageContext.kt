/*
 * Wraps a collection event source and derives the trace name and event flag from it; subclasses
 * may override both properties.
 */
package app.messagecollection

sealed class BaseMessageContext(
    val collectionEventSource: CollectionEventSource,
) {

    open val traceName: String
        get() = collectionEventSource.name

    open val fromEvent: Boolean
        get() = collectionEventSource.isFromEvent

    override fun toString(): String {
        return "BaseMessageContext(collectionEventSource=${collectionEventSource}, traceName='$traceName', isFromEvent=$fromEvent)"
    }
}
