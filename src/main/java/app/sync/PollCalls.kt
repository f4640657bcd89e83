package app.sync

import app.concurrency.Response
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.poll.Poll

// The getter forms in which the poll changelog sync reads its results, channels and responses.

internal fun PollChangeLogsResult.getToken(): String = token

internal fun PollChangeLogsResult.getHasMore(): Boolean = hasMore

internal fun PollChangeLogsResult.getUpdatedPolls(): List<Poll> = updatedPolls

internal fun BaseChannel.getUrl(): String = url

internal val <A> Response.Success<A>.body: A get() = value

internal val Response.Failure.exception: SendbirdException get() = error
