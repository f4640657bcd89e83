/*
 * A context that adds no state; only module code can construct it, and its toString prefixes the
 * base text.
 */
package app.messagecollection

class NotificationContext internal constructor(collectionEventSource: CollectionEventSource) :
    BaseMessageContext(collectionEventSource) {

    override fun toString(): String {
        return "NotificationContext() " + super.toString()
    }
}
