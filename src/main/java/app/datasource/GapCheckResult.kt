/*
 * Bundles the messages fetched on each side of a gap check, along with more-available flags,
 * continuity flags and upsert outcomes.
 */
package app.datasource

import app.message.BaseMessage

internal data class GapCheckResult(
    val prevMessages: List<BaseMessage>,
    val nextMessages: List<BaseMessage>,
    val prevHasMore: Boolean,
    val nextHasMore: Boolean,
    val upsertResults: List<UpsertResult>,
    val isPrevContinuous: Boolean,
    val isNextContinuous: Boolean
)
