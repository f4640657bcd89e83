/*
 * Declares the queue for REST calls and socket commands; as a CommandHandler it also receives
 * command events.
 */
package app.queue

import app.api.ResultCallback
import app.concurrency.Response
import app.event.CommandHandler
import app.request.ApiRequest
import com.google.gson.JsonObject
import command.ReceiveCommand
import command.SbCommand
import java.util.concurrent.Future

/**
 * Runs REST calls off the caller's thread and sends socket commands, waiting for their replies
 * when they need one.
 */
internal interface RequestQueue : CommandHandler {
    /**
     * The returned future carries the parsed JSON reply or the failure.
     */
    fun send(request: ApiRequest, requestId: String? = null): Future<Response<JsonObject>>

    fun sendCommand(ackRequired: Boolean, command: SbCommand, callback: ResultCallback<ReceiveCommand>?)

    /** True while a REST call with this request id is in flight. */
    fun containsRequest(requestId: String): Boolean

    fun setReconnectHandler(handler: () -> Unit)
}
