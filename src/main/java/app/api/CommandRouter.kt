/*
 * Sits between the socket and the rest of the SDK. sendCommand registers an ack callback before
 * writing a command to the socket, and sendRequest passes REST calls straight to apiClient. Each
 * incoming message is parsed and logged, then it either resolves a waiting sender, matches a
 * queued request, or goes to the event dispatcher; in the background the dispatcher gets only
 * login events. A socket failure or close fails every pending ack and cancels REST calls. restart
 * drops pending acks silently, while destroy also unsubscribes from the socket.
 */
package app.api

import app.concurrency.TimestampLog
import app.error.SendbirdException
import app.queue.ResolutionState
import app.sdk.AppContext
import app.socket.WebSocketClient
import app.socket.WebSocketEventListener
import command.ErrorCommand
import command.LoginEvent
import command.ReceiveCommand
import command.SbCommand
import app.event.EventDispatcher
import com.google.gson.JsonObject
import app.log.LogCategory
import app.log.LogLevel
import app.log.Logger
import app.request.ApiRequest
import app.protocol.CommandFactory

/**
 * Dispatches socket replies either to the sender waiting for an ack or to the event dispatcher.
 */
internal class CommandRouter(
    val context: AppContext,
    val apiClient: ApiClient,
    val wsClient: WebSocketClient,
    val eventDispatcher: EventDispatcher,
    val commandFactory: CommandFactory
) : WebSocketEventListener {
    /**
     * Created on first use, so building a CommandRouter does not create an AckHandler.
     */
    private val ackHandler: AckHandler by lazy {
        AckHandler(context)
    }

    init {
        TimestampLog.record("cr1")
        // Subscribes at construction, so socket messages and close events reach this handler from
        // the start.
        wsClient.addListener(this)
        TimestampLog.record("cr2")
    }

    override fun onMessage(webSocketId: String, payload: String) {
        // A payload the factory cannot turn into a command is dropped without logging.
        val command = commandFactory.createCommand(payload) ?: return
        Logger.debug("Recv: ${command.commandType.name}${command.payload}")
        logReceived(command, payload)

        if (command is ErrorCommand) {
            // An error with no request id matches no waiting sender and is not dispatched either.
            command.requestId?.let {
                // fail resolves the waiting callback with the error the command carries; an id
                // with no entry is ignored.
                ackHandler.fail(it, command.exception)
            }
        } else {
            // A reply that answers a waiting command or a queued request is consumed here and
            // never dispatched as an event. Commands needing no ack are never treated as handled.
            val ackHandled = command.commandType.isAckRequired && (
                    ackHandler.handleAck(command) ||
                            context.requestQueue.containsRequest(command.getRequestIdInPayload()))
            Logger.debug("command: [${command.commandType}]: ackHandled=$ackHandled, ${context.requestQueue.containsRequest(command.getRequestIdInPayload())}")
            if (!ackHandled) {
                // Receive only 'LOGI' in background.
                if (context.isForeground || command is LoginEvent) {
                    eventDispatcher.dispatch(command)
                } else {
                    Logger.debug("Discard the command[${command::class.java.simpleName}] because app is in background")
                }
            }
        }
    }

    override fun onFailed(
        webSocketId: String,
        allowReconnect: Boolean,
        resolutionState: ResolutionState?,
        e: SendbirdException
    ) {
        // Error and close are handled the same way: pending acks are cancelled and apiClient calls
        // stopped.
        ackHandler.cancelAll()
        cancelApiCalls()
    }

    /**
     * Resets state without notifying anyone. Unlike destroy, it never calls pending ack callbacks;
     * it only stops their timers and forgets them.
     */
    fun restart() {
        apiClient.clear()
        apiClient.cancelAll()
        ackHandler.clear()
    }

    /**
     * Stops listening to the socket and fails every command still waiting for its reply.
     */
    fun destroy() {
        // Unsubscribing first keeps a message or close event that arrives during teardown from
        // reaching this router.
        wsClient.removeListener(this)
        ackHandler.cancelAll()
        apiClient.cancelAll()
    }

    fun cancelApiCalls() {
        apiClient.cancelAll()
    }

    /**
     * Nothing to set up on connect, because acks are registered as commands are sent.
     */
    override fun onConnected(webSocketId: String, resolutionState: ResolutionState?) {
    }

    override fun onClosed(
        webSocketId: String,
        allowReconnect: Boolean,
        e: SendbirdException
    ) {
        // A close is handled like a failure: callbacks receive the connection-closed error and
        // REST calls are cancelled.
        ackHandler.cancelAll()
        cancelApiCalls()
    }

    private fun logReceived(command: ReceiveCommand, message: String) {
        // Login success logs selected fields at DEBUG; the raw payload goes only to INTERNAL.
        if (command is LoginEvent.LoginSuccess) {
            val commandLog = "user=" + command.getCurrentUser() + ", connectionConfig=" +
                    command.connection + ", appInfo=" + command.getAppInfo()
            Logger.log(
                LogCategory.CONNECTION,
                LogLevel.DEBUG to "Socket receive: LOGI: {$commandLog)",
                LogLevel.INTERNAL to "LOGI succeeded(command: ${command.payload})"
            )
        } else {
            Logger.log(
                LogCategory.CONNECTION,
                LogLevel.DEBUG to "Socket receive: $message",
                LogLevel.DEV to "Socket command parsed to (command: ${command.javaClass.simpleName})"
            )
        }
    }

    @Throws(SendbirdException::class)
    fun sendRequest(request: ApiRequest, requestId: String?): JsonObject {
        // With ApiClientImpl this blocks the calling thread until the server answers or the call
        // fails.
        return apiClient.send(request, requestId)
    }

    fun sendCommand(command: SbCommand, handler: ResultCallback<ReceiveCommand>?) {
        // Registration comes before sending, so a fast reply can find its handler. A command
        // without a request id or callback is sent untracked.
        if (command.commandType.isAckRequired && command.hasRequestId() && handler != null) {
            ackHandler.register(command, handler)
        }
        try {
            // If the send throws, fail resolves a callback registered above with that error. An id
            // that was never registered, because no ack is needed or there is no handler, is
            // ignored.
            wsClient.send(command)
        } catch (e: SendbirdException) {
            ackHandler.fail(command.requestId, e)
        }
    }
}
