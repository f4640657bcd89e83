/*
 * Runs one blocking server sync under a lifecycle that moves from CREATED to RUNNING and ends in
 * DONE or DISPOSED, both of which are final. Subclasses implement run, call setLifeCycle, and send
 * each request through requestOrThrow. requestOrThrow records the pending future so that dispose,
 * possibly called from another thread, can cancel it. lock guards lifecycle changes and the
 * storing of that future.
 */
package app.sync

import app.request.ApiRequest
import app.broadcast.ChannelManager
import app.concurrency.Response
import app.error.SendbirdException
import com.google.gson.JsonObject
import app.log.Logger
import app.sdk.AppContext
import java.util.concurrent.Future

internal abstract class BaseSync<T>(
    val context: AppContext,
    val channelManager: ChannelManager
) {
    private val lock = Any()

    private var future: Future<Response<JsonObject>>? = null

    internal fun interface ResultListener<T> {
        fun onResult(value: T)
    }

    enum class LifeCycle {
        DISPOSED, CREATED, RUNNING, DONE
    }

    var lifeCycle: LifeCycle = LifeCycle.CREATED
        private set

    abstract val syncName: String

    /**
     * Blocks on the queue's future outside lock so dispose can take the lock meanwhile. It then
     * rechecks the lifecycle, so a response that arrives after dispose is thrown away as an
     * InterruptedException.
     */
    fun requestOrThrow(apiRequest: ApiRequest): Response<JsonObject> {
        Logger.debug("$syncName requestOrThrow")

        val future = synchronized(lock) {
            if (!isRunningAndValid()) {
                throw InterruptedException("Loading.. $this is disposed before completed. (request=$apiRequest)")
            }
            context.requestQueue.send(apiRequest).also {
                this.future = it
            }
        }

        val response = future?.get() ?: throw InterruptedException("$this is disposed, future cleared before get(). (request=$apiRequest)")

        // The request has completed, so the pending future is no longer needed.
        this.future = null

        if (!isRunningAndValid()) {
            throw InterruptedException("$this is disposed, response discarded (request=$apiRequest)")
        }
        return response
    }

    /**
     * In DONE or DISPOSED, checkValid throws before the comparison, so false is returned only in
     * CREATED.
     */
    open fun isRunningAndValid(): Boolean {
        checkValid()
        return lifeCycle == LifeCycle.RUNNING
    }

    fun setLifeCycle(state: LifeCycle) {
        synchronized(lock) {
            // DONE and DISPOSED are final: for example, dispose() after DONE only logs a warning
            // and the state stays DONE.
            if (lifeCycle == state) return
            if (isDone || isDisposed) {
                Logger.warning("Already finished($lifeCycle). Can't change to $state.")
                return
            }
            lifeCycle = state
        }
    }

    open fun checkValid() {
        Logger.debug(">> BaseSync::checkValid()")
        if (isDone || isDisposed) {
            throw SendbirdException("Already finished($lifeCycle).", 800100)
        }
    }

    fun dispose() {
        Logger.debug("$syncName disposing $this. future: $future")
        setLifeCycle(LifeCycle.DISPOSED)

        // Cancelling makes a get() blocked in requestOrThrow throw CancellationException instead
        // of waiting for the response.
        future?.cancel(true)
        future = null
    }

    override fun toString(): String {
        return "BaseSync(future=$future, lifeCycle=$lifeCycle)"
    }

    val isCreated get() = lifeCycle == LifeCycle.CREATED
    val isDisposed get() = lifeCycle == LifeCycle.DISPOSED
    val isDone get() = lifeCycle == LifeCycle.DONE
    val isCreatedOrRunning get() = isCreated || isRunning
    val isRunning get() = lifeCycle == LifeCycle.RUNNING

    abstract fun run(listener: ResultListener<T>?)
}
