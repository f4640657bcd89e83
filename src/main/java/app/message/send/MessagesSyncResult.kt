package app.message.send

import app.datasource.UpsertResult

/**
 * upsertResults defaults to empty, but isCacheHit and requestFetch have no defaults and must always be
 * given.
 */
internal class MessagesSyncResult(
    val source: CacheStatus,
    val messagesResult: MessageListResult,
    val upsertResults: List<UpsertResult> = emptyList(),
    val isCacheHit: Boolean,
    val requestFetch: Boolean,
) {
    val isFromCache: Boolean
        get() = isCacheHit

    /** True when a chunk fetch was handed to the sync service. */
    val hasFetched: Boolean
        get() = requestFetch
}
