/*
 * A single-use gate built on a CountDownLatch of one. await blocks until the gate is opened or the
 * TimeSpan passes.
 */
package app.concurrency

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class LockTimeoutException(message: String) : Exception(message)

/**
 * A one-shot gate: await() blocks until release() or close(), or throws LockTimeoutException
 * once timeout has passed.
 */
class TimeoutLock(private val name: String, private val timeout: TimeSpan) {
    private val latch = CountDownLatch(1)

    @Throws(LockTimeoutException::class, InterruptedException::class)
    fun await() {
        // After the latch reaches zero, this and every later await return at once, since the latch
        // never resets. The message gives the timeout in ms: 5 SECONDS reads as "5000 ms".
        if (!latch.await(timeout.value, timeout.unit)) {
            throw LockTimeoutException("$name timed out after ${timeout.unit.toMillis(timeout.value)} ms")
        }
    }

    fun release() = latch.countDown()

    /**
     * Opens the gate exactly as release does; a second count down on a latch already at zero has
     * no effect.
     */
    fun close() = latch.countDown()
}
