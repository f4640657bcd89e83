package app.message.send

import app.datasource.UpsertResult

/**
 * upsertResults defaults to empty, but completed and fromCache have no defaults and must always be
 * given.
 */
class MessagesSyncResult(
    val source: CacheStatus,
    val messagesResult: MessageListResult,
    val upsertResults: List<UpsertResult> = emptyList(),
    val completed: Boolean,
    val fromCache: Boolean,
)
