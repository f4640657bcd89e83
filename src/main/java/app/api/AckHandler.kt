/*
 * Matches socket replies to the commands that asked for them. register stores a callback and a
 * scheduled timeout under the command's request id. The first of a reply (through handleAck) or
 * the timer (through fail) removes the entry and calls the callback once, so the later one finds
 * nothing to do. cancelAll fails every entry, while clear drops them without calling anyone.
 */
package app.api

import app.concurrency.ExecutorFactory
import app.concurrency.Response
import app.error.CommandNoAckException
import app.error.SendbirdException
import app.log.Logger
import app.sdk.AppContext
import command.ReceiveCommand
import command.SbCommand
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Keeps the callbacks of sent commands that wait for a reply, by request id. A reply with the same
 * id resolves the callback; a command that gets no reply in time fails with
 * [CommandNoAckException].
 */
internal class AckHandler(private val context: AppContext) {
    /**
     * Pairs the callback with its timeout task so that whichever outcome comes first can cancel
     * the other.
     */
    private class Pending(val callback: ResultCallback<ReceiveCommand>, val timeout: ScheduledFuture<*>)

    private val pending = ConcurrentHashMap<String, Pending>()
    private val timer = ExecutorFactory.newSingleScheduledExecutor("ack-t")

    fun register(command: SbCommand, callback: ResultCallback<ReceiveCommand>) {
        val requestId = command.requestId
        /**
         * With a logiTimeout of 10, a command still unanswered after 10 seconds is failed through
         * fail. That removes the entry, so a reply arriving later is not matched by handleAck.
         */
        val timeout = timer.schedule({
            fail(requestId, CommandNoAckException("(${command.commandType.name}, $requestId)"))
        }, context.timeouts.logiTimeout, TimeUnit.SECONDS)
        pending[requestId] = Pending(callback, timeout)
    }

    /**
     * True when the command answered a waiting sender.
     */
    fun handleAck(command: ReceiveCommand): Boolean {
        val requestId = command.requestId ?: return false
        // ConcurrentHashMap.remove is atomic, so when a reply and a timeout race, only the one
        // that removes the entry delivers a result.
        val waiting = pending.remove(requestId) ?: return false
        waiting.timeout.cancel(false)
        waiting.callback.onResult(Response.Success(command))
        return true
    }

    fun fail(requestId: String, e: SendbirdException) {
        val waiting = pending.remove(requestId) ?: return
        waiting.timeout.cancel(false)
        Logger.debug("ack failed($requestId): $e")
        waiting.callback.onResult(Response.Failure(e))
    }

    /**
     * Fails every waiting command, e.g. when the socket closed.
     */
    fun cancelAll() {
        // Copying the keys first gives a fixed set to loop over while fail removes each entry.
        pending.keys.toList().forEach { fail(it, SendbirdException("Connection closed before the reply came.", 800200)) }
    }

    /**
     * Forgets every waiting command without telling its sender.
     */
    fun clear() {
        // Timers are cancelled before the map is emptied so that none fires later; callbacks are
        // never called here.
        pending.values.forEach { it.timeout.cancel(false) }
        pending.clear()
    }
}
