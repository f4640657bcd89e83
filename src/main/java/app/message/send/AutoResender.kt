/*
 * Queues pending messages and resends them one at a time, oldest first, while the connection is
 * online. enqueue and loadPendingMessages fill the queue. onConnected sets the online flag and
 * schedules work on a single-thread executor, where resendHead tries the head message; on a final
 * outcome it removes that message and schedules the next. onDisconnected and clearAll cancel
 * scheduled work, and clearAll also hands every queued message back to the channel handlers as
 * upserts. Each outcome is reported to listener.
 */
package app.message.send

import app.broadcast.ChannelManager
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.error.RetryableErrorCodes
import app.error.SendbirdException
import app.groupchannel.BaseChannel
import app.log.LogCategory
import app.log.Logger
import app.message.BaseMessage
import app.message.SendingStatus
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference

internal class AutoResender(
    private val channelManager: ChannelManager,
) {
    /**
     * Messages awaiting resend in arrival order; only the head is attempted, and it leaves the
     * queue only on success or a non-resendable failure.
     */
    private val queue = LinkedBlockingQueue<BaseMessage>()
    /**
     * Futures of submitted resendHead tasks, kept so onDisconnected and clearAll can cancel them;
     * entries are removed only by those two methods.
     */
    private val futures = mutableListOf<Future<*>>()
    /**
     * Single thread, so resend attempts never run concurrently and the queue head is processed
     * strictly in order.
     */
    private val executor = ExecutorFactory.newSingleExecutor("at-res")
    /**
     * Gates both resendHead and the scheduling in enqueue; it is set only by onConnected and
     * onDisconnected.
     */
    private val online = AtomicReference(false)

    var listener: ResultCallback? = null

    sealed class AutoResendResult {
        class Succeeded(val message: BaseMessage) : AutoResendResult()
        class AutoResendableFailed(val message: BaseMessage, val e: SendbirdException) : AutoResendResult()
        class NonAutoResendableFailed(val message: BaseMessage?, val e: SendbirdException) : AutoResendResult() {
            /**
             * True when the error code is listed in RetryableErrorCodes.codes; resendHead then
             * deletes the channel from the cache and drops every queued message with that channel
             * url.
             */
            val isChannelDeleted: Boolean
                get() = RetryableErrorCodes.codes.contains(e.code)

            override fun toString(): String {
                return "NonAutoResendableFailed(message=${message?.toLogString()}, channelDeleted=$isChannelDeleted, e=$e)"
            }
        }

        override fun toString(): String {
            return when (this) {
                is NonAutoResendableFailed -> super.toString()
                is Succeeded -> "Succeeded(message=${message.toLogString()})"
                is AutoResendableFailed -> "AutoResendableFailed(message=${message.toLogString()}, e=$e)"
            }
        }
    }

    /**
     * Runs on the executor and leaves the queue untouched while offline. A resendable failure
     * keeps the message at the head without scheduling again, so the next attempt waits until
     * onConnected or an online enqueue schedules one.
     */
    private fun resendHead() {
        val message = queue.peek() ?: return
        if (online.get()) {
            val r = autoResend(message)
            Logger.dev(LogCategory.AUTO_RESENDER, "auto resend result : $r")
            when (r) {
                is AutoResendResult.Succeeded -> {
                    queue.poll()
                    scheduleResend()
                }
                is AutoResendResult.NonAutoResendableFailed -> {
                    queue.poll()
                    if (r.isChannelDeleted) {
                        channelManager.cacheManager.deleteChannel(message.channelUrl)
                        queue.removeAll { it.channelUrl == message.channelUrl }
                    }
                    scheduleResend()
                }
                is AutoResendResult.AutoResendableFailed -> Unit
            }
            // Called for every attempted message, including resendable failures that stay queued.
            listener?.onResult(r)
        }
    }

    @Synchronized
    fun clearAll() {
        Logger.dev(LogCategory.AUTO_RESENDER, "clearAll")
        futures.forEach { it.cancel(true) }
        futures.clear()
        // Queued messages are converted through the cache manager before the queue is cleared, so
        // handlers receive an upsert for each message that was still waiting.
        val upsertResults = channelManager.cacheManager.convertAll(queue.toList())
        channelManager.dispatchToChannelHandlers { handler ->
            upsertResults.forEach {
                handler.onMessageUpserted(it)
            }
        }
        queue.clear()
    }

    fun loadPendingMessages() {
        val list = channelManager.cacheManager.loadAutoResendRegisteredMessages()
        // Loaded messages are only queued; nothing is sent until onConnected schedules a run.
        queue.addAll(list)
    }

    @Synchronized
    fun onConnected() {
        Logger.dev(LogCategory.AUTO_RESENDER, "onConnected")
        online.set(true)
        scheduleResend()
    }

    @Synchronized
    fun onDisconnected() {
        Logger.dev(LogCategory.AUTO_RESENDER, "onDisconnected")
        online.set(false)
        // Interrupts running or pending attempts; the messages stay queued and are retried after
        // the next onConnected.
        futures.forEach { it.cancel(true) }
        futures.clear()
    }

    /**
     * Accepts only PENDING messages and ignores one whose requestId is already queued; an accepted
     * message is marked auto-resend registered and written to the channel cache before it joins
     * the queue.
     */
    fun enqueue(channel: BaseChannel, message: BaseMessage) {
        if (message.sendingStatus != SendingStatus.PENDING) return
        if (queue.any { it.requestId == message.requestId }) return
        message.autoResendRegistered = true
        message.sendingStatus = SendingStatus.PENDING
        channelManager.cacheManager.applyMessagesToChannel(channel, listOf(message))
        Logger.dev(LogCategory.AUTO_RESENDER, "register new message")
        queue.add(message)
        if (online.get()) {
            scheduleResend()
        }
    }

    /**
     * Each call submits one resendHead task, and a success or final failure submits the next, so
     * the queue drains one message per task. When submitOrNull returns null, nothing is tracked.
     */
    @Synchronized
    private fun scheduleResend() {
        Logger.dev(LogCategory.AUTO_RESENDER, "resendHeadAndRepeat called [queue : ${queue.size}]")
        val future = ExecutorUtils.submitOrNull(executor) {
            resendHead()
        }
        if (future != null) {
            futures.add(future)
        }
    }

    /**
     * Fetches the channel, then sends with a blocking call. Mapping: a fetch error gives
     * NonAutoResendableFailed with the pending message; a message with no exception gives
     * Succeeded; a message plus an exception is resendable or not according to
     * message.isAutoResendable; no message gives NonAutoResendableFailed with a null message.
     */
    @Throws(InterruptedException::class)
    private fun autoResend(pendingMessage: BaseMessage): AutoResendResult {
        val channel = try {
            channelManager.fetchChannel<BaseChannel>(pendingMessage.channelType, true, pendingMessage.channelUrl, true)
        } catch (e: SendbirdException) {
            Logger.log("Channel is not available when auto-resending ($e)")
            return AutoResendResult.NonAutoResendableFailed(pendingMessage, e)
        }
        val (message, exception) = channel.sendMessageBlocking(pendingMessage)
        val s = message?.sendingStatus?.toString()
        Logger.dev(LogCategory.AUTO_RESENDER, "resend result status:$s, e:$exception")
        return if (message != null) {
            if (exception == null) {
                AutoResendResult.Succeeded(message)
            } else {
                if (message.isAutoResendable) {
                    AutoResendResult.AutoResendableFailed(message, exception)
                } else {
                    AutoResendResult.NonAutoResendableFailed(message, exception)
                }
            }
        } else {
            AutoResendResult.NonAutoResendableFailed(null, exception!!)
        }
    }

    interface ResultCallback {
        fun onResult(result: AutoResendResult)
    }
}
