/*
 * Keeps upsert results whose type moved a pending or failed message to succeeded, returning their
 * messages in the original list order.
 */
package app.concurrency

import app.datasource.UpsertResult
import app.message.BaseMessage

private val succeededStates = setOf(
    UpsertResult.UpsertType.PENDING_TO_SUCCEEDED,
    UpsertResult.UpsertType.FAILED_TO_SUCCEEDED,
)

/**
 * Small helper to consolidate "succeeded" messages.
 */
internal fun List<UpsertResult>.filterSucceeded(): List<BaseMessage> {
    return this
        .filter { it.typeValue in succeededStates }
        .map { it.upsertedMessageRef }
}
