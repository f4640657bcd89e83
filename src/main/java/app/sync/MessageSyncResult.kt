/*
 * Outcome of one sync page: its direction, the chunk it produced or updated, and whether
 * runInDirection should fetch again. Equality and hash cover all three fields.
 */
package app.sync

import app.message.send.MessageChunk

internal class MessageSyncResult(val direction: MessageSync.Direction, val chunk: MessageChunk?, val runLoopAgain: Boolean) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageSyncResult) return false

        if (direction != other.direction) return false
        if (chunk != other.chunk) return false
        if (runLoopAgain != other.runLoopAgain) return false

        return true
    }

    override fun hashCode(): Int {
        var result = direction.hashCode()
        // Uses a 31-multiplier hash in which a null chunk contributes 0.
        result = 31 * result + (chunk?.hashCode() ?: 0)
        result = 31 * result + (if (runLoopAgain) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "MessageSyncResult(direction=$direction, newMessageChunk=$chunk, runLoopAgain=$runLoopAgain)"
    }
}
