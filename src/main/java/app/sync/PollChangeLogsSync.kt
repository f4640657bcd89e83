/*
 * Pages through poll change logs for one channel and hands each page to a listener. The starting
 * cursor is a stored token or, failing that, a default timestamp. run resets the retry counter,
 * checks that a cursor exists and marks the sync RUNNING. It then calls requestChangeLogs in a
 * loop, replacing the cursor with each returned token until no pages remain or the sync stops
 * being running and valid. requestChangeLogs sends the request and caches the updated polls. The
 * lifecycle ends DONE once paging has finished, and DISPOSED when the loop stops early or throws.
 */
package app.sync

import app.broadcast.ChannelManager
import app.concurrency.Either
import app.concurrency.Response
import app.error.SendbirdException
import app.error.InvalidArgumentsException
import app.groupchannel.BaseChannel
import app.message.request.PollChangeLogsRequest
import app.sdk.AppContext
import app.log.Logger

internal class PollChangeLogsSync(
    context: AppContext,
    channelManager: ChannelManager,
    private val channel: BaseChannel,
    private val tokenDataSource: TokenDataSource,
) : BaseSync<PollChangeLogsResult>(context, channelManager) {
    /**
     * Counts 400111 recoveries within one run, and is reset at the start of every run.
     */
    private var retryCount: Int = 0

    @Synchronized
    @Throws(SendbirdException::class)
    override fun run(listener: ResultListener<PollChangeLogsResult>?) {
        retryCount = 0
        Logger.debug(">> PollChangeLogsSync::run()")
        val token = tokenDataSource.getToken()
        // An empty token with no usable default timestamp (null is treated as -1) leaves nothing
        // to page from, so the sync ends DONE without sending a request.
        if (token.isNullOrEmpty() && (tokenDataSource.getDefaultTimestamp() ?: -1L) < 0) {
            Logger.debug("token: (${tokenDataSource.getToken()}) and defaultTimestamp :(${tokenDataSource.getDefaultTimestamp()}).")
            setLifeCycle(LifeCycle.DONE)
            return
        }

        setLifeCycle(LifeCycle.RUNNING)

        val firstToken = tokenDataSource.getTokenOrTimestamp() ?: return
        // A string token travels as Either.Success and a timestamp as Either.Failure, which is
        // what the timestamp check below relies on.
        var newToken: Either<String, Long> = firstToken

        var hasMore = true
        try {
            while (hasMore && isRunningAndValid()) {
                Logger.debug("retryCount: $retryCount")

                // Validate timestamp value
                if (newToken is Either.Failure) {
                    // This throw sits outside the inner try, so it propagates unwrapped, and the
                    // finally block marks the sync DISPOSED because hasMore is still true.
                    newToken.value.let { timestamp ->
                        if (timestamp < 0) {
                            val e = InvalidArgumentsException("ts should not be a negative value.")
                            Logger.warning(e.message)
                            throw e
                        }
                    }
                }

                val result: PollChangeLogsResult
                try {
                    result = requestChangeLogs(channel, newToken)
                    newToken = Either.Success(result.token)
                    // An empty token ends paging even when the server reports more pages, because
                    // it would give no cursor for the next request.
                    hasMore = if (result.token.isEmpty()) {
                        Logger.debug("token is [${result.token}]. turning off hasMore (actual ${result.hasMore}).")
                        false
                    } else {
                        result.hasMore
                    }
                } catch (e: Exception) {
                    Logger.debug("channel changelog api error: $e")
                    // On code 400111 the stored token is cleared and paging restarts from whatever
                    // cursor resolves next. That allows at most two retries, and the third such
                    // error is rethrown. Any other error is wrapped in SendbirdException.
                    if (e is SendbirdException && e.code == 400111) {
                        tokenDataSource.clearToken()
                        newToken = tokenDataSource.getTokenOrTimestamp() ?: throw e
                        // The token is cleared before the count is checked, so it is cleared even
                        // on the throw that ends the run; counts go 1 and 2 (continue), then 3
                        // (throw).
                        if (++retryCount >= 3) {
                            Logger.debug("exceeded max retry count.")
                            throw e
                        }
                        continue
                    } else {
                        throw SendbirdException(e)
                    }
                }
                // Retried iterations skip this call through continue, so the listener sees only
                // pages that succeeded.
                if (listener != null) {
                    listener.onResult(result)
                }
            }
        } finally {
            // hasMore starts true, so any exception or a stop before the last page leaves it true
            // and disposes the sync.
            if (hasMore) setLifeCycle(LifeCycle.DISPOSED)
            else setLifeCycle(LifeCycle.DONE)
        }
        Logger.debug("retryCount: $retryCount")
    }

    @Throws(Exception::class)
    fun requestChangeLogs(
        channel: BaseChannel,
        tokenOrTimestamp: Either<String, Long>,
    ): PollChangeLogsResult {
        val pollChangeLogsRequest =
            PollChangeLogsRequest(channel.isOpenChannel(), channel.url, tokenOrTimestamp)
        // Either a failure response is thrown as is, or a successful one is wrapped in a result
        // whose updated polls are written to the cache under this channel's URL before it is
        // returned.
        return when (val response = requestOrThrow(pollChangeLogsRequest)) {
            is Response.Success -> PollChangeLogsResult(context, channelManager.messageManager, response.value).apply {
                channelManager.cacheManager.updatePolls(channel.url, updatedPolls)
            }
            is Response.Failure -> throw response.error
        }
    }

    override val syncName: String get() {
        return PollChangeLogsSync::class.simpleName ?: ""
    }

    override fun toString(): String {
        return "PollChangeLogsSync(channel=${channel.url}, tokenDataSource=$tokenDataSource) " + super.toString()
    }
}
