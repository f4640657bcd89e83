/*
 * Sync modes, each carrying its own string value.
 */
package app.api

internal enum class SyncMode(internal val value: String) {
    DEFAULT("default"),
    LONG("long"),
    BACK_SYNC("back_sync")
}
