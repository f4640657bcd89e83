/*
 * Holds the latest known state of a message's poll, parsed from JSON with zero or empty defaults
 * for missing fields, and merges poll events into it. applyUpdate replaces the whole state from a
 * PEDI event, and applyVote patches option counts from a VOTE event. Both refuse events for
 * another poll or older than updatedAt, so updatedAt only moves forward. The option list is
 * guarded by its own lock, and getOptions and toJson work from snapshots taken under that lock.
 */
package app.poll

import app.concurrency.getIntOrDefault
import app.concurrency.getLongOrDefault
import app.concurrency.getObjectListOrDefault
import app.concurrency.getStringOrDefault
import app.sdk.AppContext
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * A poll attached to a user message ("poll": id, message_id, title, status, updated_at, options).
 */
class Poll private constructor(json: JsonObject) {
    val id: Long = json.getLongOrDefault("id", 0L)
    val messageId: Long = json.getLongOrDefault("message_id", 0L)
    var title: String = json.getStringOrDefault("title", "")
        private set
    var status: String = json.getStringOrDefault("status", "")
        private set
    var updatedAt: Long = json.getLongOrDefault("updated_at", 0L)
        private set
    private val options: MutableList<PollOption> =
        json.getObjectListOrDefault("options", emptyList()).map { PollOption(it) }.toMutableList()

    /**
     * Copies under the lock, so callers can iterate the result while an event rewrites the list.
     */
    fun getOptions(): List<PollOption> = synchronized(options) { options.toList() }

    /** Takes the newer state of the same poll; false when it is another poll or not newer. */
    fun applyUpdate(event: PollUpdateEvent): Boolean {
        val updated = event.poll
        // An equal updatedAt is accepted, so applying the same update twice still returns true.
        if (updated.id != id || updated.updatedAt < updatedAt) return false
        title = updated.title
        status = updated.status
        updatedAt = updated.updatedAt
        // Clearing and refilling happen inside one lock, so getOptions sees either the old options
        // or the new ones, never a mix.
        synchronized(options) {
            options.clear()
            options.addAll(updated.getOptions())
        }
        return true
    }

    /** Sets the vote counts of the voted options; false when the vote is of another poll or older. */
    fun applyVote(event: PollVoteEvent): Boolean {
        if (event.pollId != id || event.ts < updatedAt) return false
        synchronized(options) {
            event.voteCounts.forEach { (optionId, count) ->
                options.firstOrNull { it.id == optionId }?.voteCount = count
            }
        }
        // After the check, ts is at least updatedAt, so this takes ts. For example, a vote at 120
        // on a poll at 100 moves it to 120, and a later update stamped 110 is then refused.
        updatedAt = maxOf(updatedAt, event.ts)
        return true
    }

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("message_id", messageId)
        addProperty("title", title)
        addProperty("status", status)
        addProperty("updated_at", updatedAt)
        add("options", JsonArray().also { a -> getOptions().forEach { a.add(it.toJson()) } })
    }

    override fun toString(): String = "Poll(id=$id, messageId=$messageId, title='$title', status='$status', updatedAt=$updatedAt, options=${getOptions()})"

    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun fromJson(context: AppContext, pollManager: Any?, json: JsonObject): Poll = Poll(json)

        internal fun fromJson(json: JsonObject): Poll = Poll(json)
    }
}

/** One option of a poll: id, text, vote_count. */
class PollOption(json: JsonObject) {
    val id: Long = json.getLongOrDefault("id", 0L)
    val text: String = json.getStringOrDefault("text", "")
    var voteCount: Int = json.getIntOrDefault("vote_count", 0)
        internal set

    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("id", id)
        addProperty("text", text)
        addProperty("vote_count", voteCount)
    }

    override fun toString(): String = "PollOption(id=$id, text='$text', voteCount=$voteCount)"
}

/** A changed poll (PEDI): the whole poll as it is now. */
class PollUpdateEvent private constructor(val poll: Poll) {
    val messageId: Long
        get() = poll.messageId

    override fun toString(): String = "PollUpdateEvent(poll=$poll)"

    companion object {
        /**
         * A null payload yields a poll with id 0 and no options, which matches only a poll whose
         * id is also 0.
         */
        fun fromJson(json: JsonObject?): PollUpdateEvent = PollUpdateEvent(Poll.fromJson(json ?: JsonObject()))
    }
}

/** A vote (VOTE): the new vote counts of the options of a poll ("updated_vote_counts"). */
class PollVoteEvent private constructor(json: JsonObject) {
    val pollId: Long = json.getLongOrDefault("poll_id", 0L)
    val messageId: Long = json.getLongOrDefault("message_id", 0L)
    val ts: Long = json.getLongOrDefault("ts", 0L)
    /**
     * A repeated option_id keeps its last count, and an entry without option_id maps to option 0.
     */
    val voteCounts: Map<Long, Int> = json.getObjectListOrDefault("updated_vote_counts", emptyList())
        .associate { it.getLongOrDefault("option_id", 0L) to it.getIntOrDefault("vote_count", 0) }

    override fun toString(): String = "PollVoteEvent(pollId=$pollId, messageId=$messageId, ts=$ts, voteCounts=$voteCounts)"

    companion object {
        fun fromJson(json: JsonObject): PollVoteEvent = PollVoteEvent(json)
    }
}
