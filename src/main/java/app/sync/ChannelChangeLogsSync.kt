/*
 * Pages through the current user's group channel change logs, starting from a stored token or,
 * failing that, a timestamp, and hands each page's result to the listener. run loops on
 * getMyGroupChannelChangeLogsBlocking, which sends through requestOrThrow and parses the reply
 * with ChannelChangeLogsResult.create. A 400111 error clears the stored token and retries from the
 * fallback cursor, up to three failures per run. The run ends DONE when paging is exhausted and
 * DISPOSED otherwise.
 */
package app.sync

import app.broadcast.ChannelManager
import app.concurrency.Either
import app.concurrency.Response
import app.config.ChangeLogParams
import app.error.SendbirdException
import app.log.LogCategory
import app.log.Logger
import app.message.request.MyGroupChannelChangeLogsRequest
import app.api.SyncMode
import app.sdk.AppContext
import app.chat.ChatClient

internal class ChannelChangeLogsSync(
    context: AppContext,
    channelManager: ChannelManager,
    val params: ChangeLogParams,
    private val tokenDataSource: TokenDataSource,
    private val keepInMemory: Boolean
) : BaseSync<ChannelChangeLogsResult>(context, channelManager) {

    private var retryCount: Int = 0
    private var useCache = true

    @Synchronized
    override fun run(listener: ResultListener<ChannelChangeLogsResult>?) {
        retryCount = 0
        Logger.debug(">> ChannelChangeLogsSync::run()")
        setLifeCycle(LifeCycle.RUNNING)

        // With no token and no timestamp, returns DONE before sending any request.
        var cursor = tokenDataSource.getTokenOrTimestamp() ?: return setLifeCycle(LifeCycle.DONE)
        var hasNext = true
        try {
            while (hasNext && isRunningAndValid()) {
                Logger.debug("retryCount: $retryCount")
                try {
                    val result: ChannelChangeLogsResult = getMyGroupChannelChangeLogsBlocking(cursor)
                    // A null or empty token ends paging even if hasMore is true. Otherwise the
                    // token becomes the next cursor and hasMore decides whether to continue.
                    if (result.token.isNullOrEmpty()) {
                        LogCategory.CHANNEL_SYNC.debug {
                            "token is [${result.token}]. turning off hasMore (actual ${result.hasMore})."
                        }
                        hasNext = false
                    } else {
                        cursor = Either.Success(result.token)
                        hasNext = result.hasMore
                    }
                    if (listener != null) {
                        listener.onResult(result)
                    }
                } catch (e: Exception) {
                    Logger.debug("channel changelog api error with token: $e")
                    // Any other failure, including a SendbirdException with another code, is
                    // wrapped in a new SendbirdException and leaves run.
                    if (e !is SendbirdException || e.code != 400111) {
                        throw SendbirdException(e)
                    }
                    tokenDataSource.clearToken()
                    cursor = tokenDataSource.getTokenOrTimestamp() ?: throw e
                    // retryCount is not reset on success, so failures one and two retry and the
                    // third 400111 in one run rethrows.
                    if (++retryCount >= 3) {
                        Logger.debug("exceeded max retry count.")
                        throw e
                    }
                }
            }
        } finally {
            // hasNext is still true if the loop left early through dispose, an invalid state or an
            // exception, so only exhausted paging counts as DONE.
            if (hasNext) {
                setLifeCycle(LifeCycle.DISPOSED)
            } else {
                setLifeCycle(LifeCycle.DONE)
            }
        }
        Logger.debug("retryCount: $retryCount")
    }

    fun getMyGroupChannelChangeLogsBlocking(cursor: Either<String, Long>): ChannelChangeLogsResult {
        Logger.debug("getMyGroupChannelChangeLogsBlocking($cursor)")
        val request = MyGroupChannelChangeLogsRequest(cursor, params, ChatClient.getCurrentUser(), SyncMode.BACK_SYNC)
        // useCache is passed as the request's explicitRequest flag.
        request.explicitRequest = useCache

        val response = requestOrThrow(request)
        when (response) {
            is Response.Success -> {
                return ChannelChangeLogsResult.create(channelManager, response.value, keepInMemory)
            }
            is Response.Failure -> {
                throw response.error
            }
        }
    }

    fun setUseCache(useCache: Boolean) {
        this.useCache = useCache
    }

    override fun checkValid() {
        super.checkValid()
        Logger.debug(">> ChannelChangeLogsSync::checkValid()")

        // Runs on every loop check. A null or empty token, together with a default timestamp that
        // is missing (taken as -1) or is 0, throws 400111. Thrown from the while condition this
        // leaves run, but thrown inside requestOrThrow it reaches the token-clearing retry.
        if (tokenDataSource.getToken().isNullOrEmpty() && (tokenDataSource.getDefaultTimestamp() ?: -1) <= 0) {
            Logger.debug("token is null or empty (${tokenDataSource.getToken()}) and defaultTimestamp is less than 0 (${tokenDataSource.getDefaultTimestamp()}).")
            throw SendbirdException("Invalid token and ts", 400111)
        }
    }

    override fun toString(): String {
        return "ChannelChangeLogsSync(params=$params, tokenDataSource=$tokenDataSource) ${super.toString()}"
    }

    override val syncName: String
        get() = ChannelChangeLogsSync::class.simpleName ?: ""
}
