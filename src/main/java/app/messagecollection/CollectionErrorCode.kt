/*
 * Lists two collection error kinds: disposal and invalid initialization.
 */
package app.messagecollection

internal enum class CollectionErrorCode {
    COLLECTION_DISPOSED,
    INVALID_INITIALIZATION
}
