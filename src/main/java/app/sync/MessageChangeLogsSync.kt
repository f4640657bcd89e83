/*
 * Pulls a channel's message change logs page by page and hands each parsed page to the listener.
 * It starts from the token, or the fallback timestamp, given by tokenDataSource. fetchChangeLogs
 * sends a back-sync request and writes the results into the cache. The loop runs while more pages
 * remain and isRunningAndValid holds. checkValid raises code 400111 when there is neither a token
 * nor a positive default timestamp, and that same code makes run clear the token and retry.
 */
package app.sync

import app.broadcast.ChannelManager
import app.concurrency.Either
import app.concurrency.Response
import app.config.MessageChangeLogsParams
import app.error.InvalidArgumentsException
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.api.SyncMode
import app.message.ReplyType
import app.message.request.MessageChangeLogsRequest
import app.sdk.AppContext
import message.filter.MessagePayloadFilter
import app.log.Logger

internal class MessageChangeLogsSync(
    context: AppContext,
    channelManager: ChannelManager,
    val channel: BaseChannel,
    val params: MessageChangeLogsParams,
    val tokenDataSource: TokenDataSource
) : BaseSync<MessageChangeLogsResult>(context, channelManager) {

    private var retryCount = 0

    @Synchronized
    override fun run(listener: ResultListener<MessageChangeLogsResult>?) {
        // Reset at the start of each run, so the retry limit applies per run.
        retryCount = 0
        Logger.debug(">> MessageChangeLogsSync::run() $this")

        setLifeCycle(LifeCycle.RUNNING)
        var token = tokenDataSource.getTokenOrTimestamp() ?: return
        var hasMore = true

        try {
            while (hasMore && isRunningAndValid()) {
                Logger.debug("retryCount: $retryCount")
                // A Failure carries a timestamp instead of a token, and a negative timestamp is
                // rejected before any request.
                val logsResult = if (token is Either.Failure && token.value < 0) {
                    val e = InvalidArgumentsException("ts should not be a negative value.").apply { Logger.error(message) }
                    throw e
                } else {
                    try {
                        fetchChangeLogs(channel = channel, token = token, payloadFilter = params.messagePayloadFilter, replyType = params.replyType)
                    } catch (e: Exception) {
                        Logger.debug("message changelog api error: $e")
                        // On 400111 the stored token is cleared and the start is rebuilt from the
                        // data source. The first and second failures continue the loop with
                        // retryCount 1 and 2, and the third reaches 3 and is rethrown.
                        if (e is SendbirdException && e.code == 400111) {
                            tokenDataSource.clearToken()
                            token = tokenDataSource.getTokenOrTimestamp() ?: kotlin.run {
                                throw e
                            }

                            retryCount++
                            if (retryCount >= 3) {
                                Logger.debug("exceeded max retry count.")
                                throw e
                            }

                            // continue skips the rest of the body, but the loop condition is still
                            // checked again, and hasMore is still true.
                            continue
                        } else {
                            throw SendbirdException(e)
                        }
                    }
                }

                token = Either.Success(logsResult.token)

                // An empty next token ends paging even when the server reports has_more, because
                // there is nothing to continue from.
                hasMore = if (logsResult.token.isEmpty()) {
                    Logger.debug("token is [${logsResult.token}]. turning off hasMore (actual ${logsResult.hasMore}).")
                    false
                } else {
                    logsResult.hasMore
                }

                listener?.onResult(logsResult)
            }
        } finally {
            // hasMore is still true here only when the loop was left by an exception or by
            // isRunningAndValid failing, and those cases end DISPOSED instead of DONE.
            if (hasMore) {
                setLifeCycle(LifeCycle.DISPOSED)
            } else {
                setLifeCycle(LifeCycle.DONE)
            }
        }

        Logger.debug("retryCount: $retryCount")
    }

    private fun fetchChangeLogs(
        channel: BaseChannel,
        token: Either<String, Long>,
        payloadFilter: MessagePayloadFilter,
        replyType: ReplyType
    ): MessageChangeLogsResult {
        val request = MessageChangeLogsRequest(channel.isOpenChannel(), channel.url, token, payloadFilter, replyType, SyncMode.BACK_SYNC)
        // A Failure response is thrown, which sends it to the catch in run that checks for 400111.
        return when (val response = requestOrThrow(request)) {
            is Response.Success -> {
                val messageChangeLogsResult = MessageChangeLogsResult.parse(context, channelManager, channel, response.value)
                channelManager.cacheManager.upsertMessages(channel, messageChangeLogsResult.updatedMessages)
                // Updated messages are always upserted, but deleted ids are removed from the cache
                // only when the channel requires sync.
                if (channel.isSyncRequired()) {
                    channelManager.cacheManager.deleteMessages(channel.url, messageChangeLogsResult.deletedMessageIds)
                }
                messageChangeLogsResult
            }
            is Response.Failure -> {
                throw response.error
            }
        }
    }

    override fun checkValid() {
        super.checkValid()
        Logger.debug(">> MessageChangeLogsSync::checkValid()")

        // A null or empty token is accepted only when the default timestamp is present and above
        // 0. A null timestamp counts as -1.
        if (tokenDataSource.getToken().isNullOrEmpty()) {
            if ((tokenDataSource.getDefaultTimestamp() ?: -1) <= 0) {
                Logger.debug("token is null or empty (${tokenDataSource.getToken()}) and defaultTimestamp is less than 0 (${tokenDataSource.getDefaultTimestamp()}).")
                throw SendbirdException("Invalid token and ts", 400111)
            }
        }
    }

    override fun toString(): String {
        return "MessageChangeLogsSync(channel=${channel.url}, params=$params, tokenDataSource=$tokenDataSource) ${super.toString()}"
    }

    override val syncName: String
        get() = MessageChangeLogsSync::class.simpleName ?: ""
}
