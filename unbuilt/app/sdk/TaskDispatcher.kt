/*
 * Hands each runnable to one of three paths, chosen by threadMode: a lazily created cached
 * executor, an optional Handler, or runOn. The mode and handler can change between calls, so each
 * dispatch follows the current settings.
 */
package app.sdk

import android.os.Handler
import app.chat.ThreadMode
import app.concurrency.ExecutorFactory
import app.concurrency.normalize
import app.concurrency.ofMillis
import app.concurrency.runOn
import java.util.concurrent.ExecutorService

internal class TaskDispatcher {

    /**
     * The executor is built on first access, for example the first NEW_THREAD dispatch.
     */
    val executor: ExecutorService by lazy { ExecutorFactory.instance.newCachedExecutor("o-toe") }

    var handler: Handler? = null
    var enabled: Boolean = true
    var idleTimeout = (10L).normalize()
    var pollInterval = (1000L).ofMillis()
    var shutdownTimeout = (30L).normalize()
    var keepAlive = (60L).normalize()
    /**
     * Defaults to UI_THREAD, so dispatch goes through runOn unless the mode is changed.
     */
    var threadMode: ThreadMode = ThreadMode.UI_THREAD

    fun dispatch(runnable: Runnable) {
        when (threadMode) {
            ThreadMode.NEW_THREAD -> executor.execute(runnable)
            // When handler is null, the safe call skips the post and the runnable never runs.
            ThreadMode.HANDLER -> handler?.post(runnable)
            ThreadMode.UI_THREAD -> {
                runnable.runOn { it.run() }
            }
        }
    }
}
