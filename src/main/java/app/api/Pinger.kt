/*
 * Keeps a connection alive with periodic ping commands and reports the server unreachable when a
 * ping goes unanswered. A fixed-rate timer ticks every pingIntervalMs and sends a ping unless
 * onActive saw traffic recently. Each sent ping arms a one-shot pong timer that onActive cancels;
 * if it fires, onPongTimedOut receives a ServerUnreachableException. Nothing is sent until start
 * is called, and stop halts both timers.
 */
package app.api

import app.concurrency.Timer
import app.error.SendbirdException
import app.error.ServerUnreachableException
import app.sdk.AppContext
import command.PingCommand
import command.SbCommand
import app.log.LogCategory
import app.log.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal class Pinger(
    private val context: AppContext,
    private val pingIntervalMs: Int,
    private val pongTimeoutMs: Int,
    private val send: (SbCommand) -> Unit,
    private val onPongTimedOut: (SendbirdException) -> Unit
) {
    private var pingTimer: Timer? = null
    private var pongTimer: Timer? = null
    /**
     * Epoch millis of the last activity reported through onActive, 0 until then.
     */
    private var lastActiveAt: Long = 0

    /**
     * Set by start so the first tick sends a ping whatever the recent activity; that tick resets
     * it to false.
     */
    private val pingPending = AtomicBoolean(true)

    private fun onPingTimeout() {
        Logger.trace(LogCategory.PINGER, ">> Pinger::onTimeout(timer : $pingTimer)")
        sendPing(pingPending.getAndSet(false))
    }

    private fun onPongTimeout() {
        Logger.trace(LogCategory.PINGER, "[Pinger] sendPing timeout")
        onPongTimedOut(ServerUnreachableException("sendPing timed out."))
    }

    fun onActive() {
        Logger.trace(LogCategory.PINGER, ">> Pinger::onActive()")
        lastActiveAt = System.currentTimeMillis()
        stopPongTimer()
    }

    private fun sendPing(forcedPing: Boolean) {
        // The 500 ms offset lets a ping go slightly early: with a 15000 ms interval and activity
        // 14600 ms ago, diff is 15100 and a ping is sent; at 14000 ms ago, diff is 14500 and it is
        // skipped.
        val diff = System.currentTimeMillis() - lastActiveAt + SYNCHRONIZATION_OFFSET

        if (forcedPing || diff >= pingIntervalMs) {
            Logger.trace(LogCategory.PINGER, "[Pinger] sendPing(forcedPing: $forcedPing)")
            val command = PingCommand(context.isForeground)
            try {
                // A failed send is only logged, and the pong timer still starts, so the unanswered
                // ping ends in onPongTimedOut.
                send(command)
            } catch (e: SendbirdException) {
                Logger.dev("Failed to send ping. e = $e")
            }
            // Wait for the PONG to the ping just sent.
            startPongTimer()
        } else {
            Logger.trace(LogCategory.PINGER, "-- skip sendPing interval=$pingIntervalMs, diff=$diff")
        }
    }

    @Synchronized
    fun start() {
        Logger.trace(LogCategory.PINGER, "[Pinger] start()")
        pingPending.set(true)
        if (pingTimer != null) {
            pingTimer?.stop()
            stopPongTimer()
        }
        // Zero delay runs the first tick at once, delivering the forced ping.
        pingTimer = Timer(
            name = "c-ping",
            delay = 0,
            period = pingIntervalMs.toLong(),
            fixedRate = true,
            onComplete = { onPingTimeout() }
        )
        pingTimer?.startRepeating()
    }

    @Synchronized
    private fun startPongTimer() {
        Logger.trace(LogCategory.PINGER, "++ startPongTimer() pongTimer: $pongTimer")
        // Replaces any running pong timer, so only the latest ping's deadline counts.
        stopPongTimer()
        pongTimer = Timer(
            name = "pong",
            delay = pongTimeoutMs.toLong(),
            onComplete = { onPongTimeout() }
        )
        pongTimer?.start()
    }

    @Synchronized
    fun stop() {
        Logger.trace(LogCategory.PINGER, "[Pinger] stop ${pingTimer ?: "timer is null"}")
        pingTimer?.stop()
        stopPongTimer()
    }

    @Synchronized
    private fun stopPongTimer() {
        Logger.trace(LogCategory.PINGER, "++ stopPongTimer() pongTimer: $pongTimer")
        pongTimer?.stop(resetReference = true)
        pongTimer = null
    }

    companion object {
        private const val SYNCHRONIZATION_OFFSET = 500
    }
}
