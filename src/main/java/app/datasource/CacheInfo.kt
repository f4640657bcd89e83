/*
 * A fixed key list that reset removes one key at a time from PreferenceStore. The keys cover the
 * sync-complete flag, the fastest order and, for each of the three channel orders, the synced
 * urls, the sync tokens and the changelog tokens.
 */
package app.datasource

import app.preferences.PreferenceStore

/**
 * The channel sync bookkeeping that is kept beside the database (sync done, fastest order, synced
 * urls, tokens). It must be dropped whenever the tables are emptied, or a later sync would take
 * the empty tables as synced.
 */
internal object CacheInfo {
    private val keys = listOf(
        "KEY_CHANNEL_SYNC_COMPLETE",
        "KEY_FASTEST_COMPLETED_ORDER",
        "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE",
        "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL",
        "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL",
        "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE",
        "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL",
        "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL",
        "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE",
        "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL",
        "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL",
    )

    /**
     * Any new sync key must be added to the list, or reset leaves it behind.
     */
    fun reset() {
        keys.forEach { PreferenceStore.remove(it) }
    }
}
