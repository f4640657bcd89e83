/*
 * Four kinds of change, with NONE marking that nothing changed.
 */
package app.messagecollection

internal enum class ChangeType {
    ADD,
    DELETE,
    UPDATE,
    NONE,
}
