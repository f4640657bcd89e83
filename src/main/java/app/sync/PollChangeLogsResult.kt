/*
 * One page of poll change logs: updated polls, deleted poll ids, the token for the next request
 * and whether more pages remain.
 */
package app.sync

import app.concurrency.getBooleanOrDefault
import app.concurrency.getLongListOrDefault
import app.concurrency.getObjectListOrDefault
import app.concurrency.getStringOrDefault
import com.google.gson.JsonObject
import app.poll.Poll
import app.poll.PollManager
import app.sdk.AppContext

internal class PollChangeLogsResult(
    val updatedPolls: List<Poll>,
    val deletedPollIds: List<Long>,
    val token: String,
    val hasMore: Boolean
) {
    /**
     * Builds the result from the response JSON. Missing updated or deleted arrays become empty
     * lists, and each updated entry is parsed with Poll.fromJson.
     */
    constructor(context: AppContext, pollManager: PollManager, response: JsonObject) : this(
        updatedPolls = response.getObjectListOrDefault("updated", emptyList()).map { Poll.fromJson(context, pollManager, it) },
        deletedPollIds = response.getLongListOrDefault("deleted", emptyList()),
        token = response.getStringOrDefault("next"),
        hasMore = response.getBooleanOrDefault("has_more")
    )

    /**
     * Largest updatedAt among the updated polls, or 0 when there are none.
     */
    val latestUpdatedTs: Long = updatedPolls.maxOfOrNull { it.updatedAt } ?: 0

    override fun toString(): String {
        return "PollChangeLogsResult{" +
            "updatedPolls=" + updatedPolls +
            ", deletedPollIds=" + deletedPollIds +
            ", token='" + token + '\'' +
            ", hasMore=" + hasMore +
            ", latestUpdatedTs=" + latestUpdatedTs +
            '}'
    }
}
