/*
 * Builds the query for poll change logs in an open or group channel from a token or timestamp
 * cursor and a page size. params is rebuilt on each read.
 */
package app.message.request

import app.concurrency.Either
import app.concurrency.encodeUrl
import app.concurrency.putIfNotNull
import app.endpoint.ApiEndpoint
import app.request.ApiRequest

/**
 * Default page size when no limit is passed. The limit is sent as given, with no range check.
 */
private const val POLL_CHANGE_LOGS_LIMIT = 100

internal class PollChangeLogsRequest(
    openChannel: Boolean,
    channelUrl: String,
    private val tokenOrTimestamp: Either<String, Long>,
    private val limit: Int = POLL_CHANGE_LOGS_LIMIT,
) : ApiRequest {
    override val url = when (openChannel) {
        true -> ApiEndpoint.OPENCHANNELS_POLLS_CHANGELOG.publicUrl().format(channelUrl.encodeUrl())
        else -> ApiEndpoint.GROUPCHANNELS_POLLS_CHANGELOG.publicUrl().format(channelUrl.encodeUrl())
    }

    override var isLoading: Boolean = false

    override val params: Map<String, String> get() = hashMapOf<String, String>().apply {
        // A Success token goes out as token, and a Failure timestamp goes out as change_ts.
        when (tokenOrTimestamp) {
            is Either.Success -> putIfNotNull("token", tokenOrTimestamp.value)
            is Either.Failure -> put("change_ts", tokenOrTimestamp.value.toString())
        }
        put("limit", limit.toString())
    }
}
