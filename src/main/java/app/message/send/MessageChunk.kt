/*
 * Holds a closed timestamp range of messages plus a prevSyncDone flag, and lets sync code test
 * membership and coverage, order chunks and merge overlapping ranges. Chunks are built from
 * message lists, compared with isOlderThan and grown in place with merge, which mutates the
 * receiver.
 */
package app.message.send

import app.log.LogCategory
import app.log.Logger
import app.message.BaseMessage
import kotlin.math.max
import kotlin.math.min

internal data class MessageChunk(
    var startTs: Long,
    var endTs: Long,
    var prevSyncDone: Boolean,
) {
    companion object {
        /**
         * Only the first and last messages are read, so the list must be ordered by createdAt in
         * either direction; an empty list gives null.
         */
        fun fromMessages(messages: List<BaseMessage>, prevSyncDone: Boolean = false): MessageChunk? {
            Logger.log("messages count: ${messages.size}, prevSyncDone: $prevSyncDone")
            return if (messages.isEmpty()) null else MessageChunk(
                min(messages.first().createdAt, messages.last().createdAt),
                max(messages.first().createdAt, messages.last().createdAt),
                prevSyncDone,
            )
        }
    }

    /**
     * Both ends are inclusive.
     */
    operator fun contains(ts: Long): Boolean {
        return startTs <= ts && endTs >= ts
    }

    /**
     * Check if the chunk covers the entire ts range spanned by [messages]
     */
    fun covers(messages: List<BaseMessage>): Boolean {
        // Unlike fromMessages, this scans every message for the minimum and maximum; an empty list
        // never counts as covered.
        if (messages.isEmpty()) return false
        val (startTs, endTs) = messages.run { Pair(minOf { it.createdAt }, maxOf { it.createdAt }) }
        return this.startTs <= startTs && this.endTs >= endTs
    }

    fun rangeString() = "[$startTs-$endTs]"

    /**
     * This range overlaps with the target range
     */
    private fun intersects(other: MessageChunk): Boolean {
        return intersectsRange(other.startTs, other.endTs)
    }

    /**
     * Inclusive on both ends: [10-20] and [20-30] intersect, while [10-20] and [21-30] do not.
     */
    private fun intersectsRange(otherStart: Long, otherEnd: Long): Boolean {
        return if (startTs <= otherStart) {
            endTs >= otherStart
        } else {
            startTs <= otherEnd
        }
    }

    /**
     * This range is older than the target range
     */
    fun isOlderThan(target: MessageChunk): Boolean {
        Logger.dev(LogCategory.MESSAGE_SYNC, "$this isOlderThan target $target, intersects : ${intersects(target)}")
        if (intersects(target)) {
            return false
        }

        return startTs < target.startTs
    }

    /**
     * Returns false and changes nothing when other is null or disjoint. Otherwise prevSyncDone
     * comes from whichever chunk starts earlier, or from either one on a tie: this [10-20] false
     * merged with [5-15] true becomes [5-20] true.
     */
    fun merge(other: MessageChunk?): Boolean {
        if (other == null) {
            return false
        }
        Logger.dev(LogCategory.MESSAGE_SYNC, "merge $this with target $other, intersects : ${intersects(other)}")
        if (!intersects(other)) {
            return false
        }
        prevSyncDone = when {
            other.startTs < startTs -> other.prevSyncDone
            other.startTs > startTs -> prevSyncDone
            else -> prevSyncDone || other.prevSyncDone
        }

        startTs = min(startTs, other.startTs)
        endTs = max(endTs, other.endTs)
        return true
    }

    override fun toString(): String {
        return "MessageChunk(range=${rangeString()}, prevSyncDone=$prevSyncDone)"
    }

}
