/*
 * The three triggers that a SyncEvent can record.
 */
package app.sync

internal enum class SyncTrigger {
    CONSTRUCTOR, FETCH, DISPOSE
}
