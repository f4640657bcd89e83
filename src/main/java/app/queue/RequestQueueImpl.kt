/*
 * Implements the request queue. REST requests go to an executor picked by the request's sync mode,
 * are wrapped in Success or Failure, and are retried once after a session-key refresh. Socket
 * commands go to the command router. While the socket is down, a command instead asks for a
 * reconnect and runs its REST fallback on a single worker. In-flight request ids live in a shared
 * set for containsRequest, and a logout event restarts the router.
 */
package app.queue

import app.api.CommandRouter
import app.api.ResultCallback
import app.api.SyncMode
import app.command.LogoutCommand
import app.concurrency.ExecutorFactory
import app.concurrency.Response
import app.core.BaseCommand
import app.error.ConnectionRequiredException
import app.error.SendbirdException
import app.log.Logger
import app.request.ApiRequest
import app.sdk.AppContext
import app.sdk.SessionInterface
import com.google.gson.JsonObject
import command.ReceiveCommand
import command.SbCommand
import java.util.Collections
import java.util.concurrent.Future

/**
 * REST calls run on a pool per sync mode. A call refused because the session expired is retried
 * once after the session key was refreshed.
 */
internal class RequestQueueImpl(
    private val context: AppContext,
    private val commandRouter: CommandRouter,
    private val sessionInterface: SessionInterface
) : RequestQueue {
    /**
     * BACK_SYNC gets a single-thread pool, so back-sync calls run one at a time in submission
     * order. Default and long calls can run in parallel.
     */
    private val executors = mapOf(
        SyncMode.DEFAULT to ExecutorFactory.newCachedExecutor("rq-d"),
        SyncMode.LONG to ExecutorFactory.newCachedExecutor("rq-l"),
        SyncMode.BACK_SYNC to ExecutorFactory.newSingleExecutor("rq-b"),
    )
    /**
     * A single worker, so REST fallbacks of socket commands run one at a time in the order they
     * were queued.
     */
    private val commandExecutor = ExecutorFactory.newSingleExecutor("rq-c")
    /**
     * Synchronized because ids are added on the caller's thread and removed on pool threads.
     */
    private val requestIds: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    @Volatile
    private var reconnectHandler: (() -> Unit)? = null

    override fun send(request: ApiRequest, requestId: String?): Future<Response<JsonObject>> {
        // The id is registered before submit, so containsRequest is already true when send
        // returns.
        requestId?.let { requestIds.add(it) }
        // getValue throws for a sync mode that is missing from the map, and all three modes have a
        // pool.
        return executors.getValue(request.okHttpType).submit<Response<JsonObject>> {
            try {
                Response.Success(sendWithSessionRetry(request, requestId))
            } catch (e: SendbirdException) {
                Logger.debug("request failed: ${request.url}, $e")
                Response.Failure(e)
            } finally {
                // Runs on every exit, including an exception other than SendbirdException, so no
                // id stays in the set.
                requestId?.let { requestIds.remove(it) }
            }
        }
    }

    @Throws(SendbirdException::class)
    private fun sendWithSessionRetry(request: ApiRequest, requestId: String?): JsonObject {
        return try {
            commandRouter.sendRequest(request, requestId)
        } catch (e: SendbirdException) {
            // Only session errors get a retry; any other error is rethrown unchanged.
            if (!SendbirdException.isSessionError(e.code)) throw e
            // A refresh that throws, completes with null or gives no future counts as failed, and
            // then the original error is rethrown.
            val refreshed = try {
                sessionInterface.refreshSessionKey(e.code)?.get()
            } catch (t: Exception) {
                null
            }
            if (refreshed == null) throw e
            // The retry is made only once; if it fails too, its error goes up to send.
            commandRouter.sendRequest(request, requestId)
        }
    }

    override fun sendCommand(ackRequired: Boolean, command: SbCommand, callback: ResultCallback<ReceiveCommand>?) {
        if (!context.isSocketConnected) {
            // Without a socket the command goes through its REST fallback, when it has one, and a
            // reconnect is asked for.
            reconnectHandler?.invoke()
            val fallback = command.fallbackCall
            // A command with no REST fallback fails at once with ConnectionRequiredException.
            if (fallback == null) {
                callback?.onResult(Response.Failure(ConnectionRequiredException("Socket is not connected: ${command.commandType}")))
                return
            }
            commandExecutor.execute {
                val result = try {
                    Response.Success(fallback.create())
                } catch (e: SendbirdException) {
                    // The failure is marked as coming from the fallback API, so the caller can
                    // tell it apart from a socket failure.
                    Response.Failure(e, fromFallbackApi = true)
                }
                callback?.onResult(result)
            }
            return
        }
        // Without ackRequired, the router gets no callback for this command.
        commandRouter.sendCommand(command, if (ackRequired) callback else null)
    }

    /**
     * An empty id is never reported as in flight.
     */
    override fun containsRequest(requestId: String): Boolean = requestId.isNotEmpty() && requestIds.contains(requestId)

    override fun setReconnectHandler(handler: () -> Unit) {
        reconnectHandler = handler
    }

    override fun onEvent(command: BaseCommand, completionHandler: () -> Unit) {
        if (command is LogoutCommand) {
            // The calls and replies of the user who logged out are dropped.
            commandRouter.restart()
        }
        // The completion handler runs for every event, whether or not it was a logout.
        completionHandler()
    }
}
