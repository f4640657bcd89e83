/*
 * Runs database jobs against a DAO that a subclass supplies. A job runs either on the calling
 * thread or on a dedicated worker thread, and the caller's fallback value is returned whenever the
 * job cannot run or yields null. The addDbJob variants decide where a job runs and whether caching
 * flags or an open database allow it. Each path ends in executeJob, which invokes the job and
 * sends any exception to onDbError. onDbError turns off local caching in the shared context and,
 * unless the error was a full disk, clears cached data.
 */
package app.datasource

import android.database.sqlite.SQLiteFullException
import android.util.Log
import app.concurrency.ExecutorFactory
import app.concurrency.ExecutorUtils
import app.sdk.AppContext
import app.chat.ChatClient
import db.Clearable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import app.log.Logger

internal abstract class BaseDataSource<Dao : Clearable?>(
    val appContext: AppContext,
    val database: CacheDatabase
) {
    /**
     * Created once in init. Background callers still block on Future.get, so submitting here moves
     * the work to another thread but does not make the caller asynchronous.
     */
    val dbExecutor: ExecutorService

    abstract val dao: Dao?

    fun interface DbJob<Dao, R> {
        fun invoke(dao: Dao): R
    }

    /**
     * Serialized per instance. Cached data is cleared only when changeUseLocalCache(false) returns
     * true and clearCachedData is set. An error returned by the clear is only logged and never
     * rethrown.
     */
    @Synchronized
    fun onDbError(
        e: Throwable,
        clearCachedData: Boolean
    ) {
        Logger.w(
            "++ Changing to useLocalCache=false mode from exception:\n%s",
            Log.getStackTraceString(e)
        )
        val isOpened: Boolean = appContext.changeUseLocalCache(false)
        if (isOpened
        ) {
            Logger.dev("clearCachedData: $clearCachedData")
            if (clearCachedData) {
                val error: Throwable? = ChatClient.clearCachedData(
                    appContext.applicationContext
                )
                Logger.i("++ clearing cached data finished.")
                Logger.dev(
                    "++ clearing cached data error: " + Log.getStackTraceString(error)
                )
            }
        }
    }

    /**
     * Returns value unchanged when the database is closed, the dao is null, the job returns null
     * or the job throws. Otherwise it returns the job's result. SQLiteFullException calls
     * onDbError with false, so cached data is kept. Any other Throwable passes true, so cached
     * data is cleared. Exceptions therefore never reach the caller.
     */
    fun <T> executeJob(
        job: DbJob<Dao, T>,
        value: T
    ): T {
        var value = value
        try {
            Logger.dev("BaseDataSource::run(). db opened: ${database.isOpen}")
            if (!database.isOpen) {
                return value
            }
            val dao: Dao? = this.dao
            if (dao != null) {
                val result = job.invoke(dao)
                if (result == null) {
                    return value
                }
                value = result
            }
        } catch (e: SQLiteFullException) {
            onDbError(e, false)
        } catch (e: Throwable) {
            onDbError(e, true)
        }
        return value
    }

    /**
     * Same as addDbJob with enqueue set to false, so the job runs on the calling thread.
     */
    fun <T> addDbJobInline(
        value: T,
        job: DbJob<Dao, T>
    ): T {
        return addDbJob(value, false, job)
    }

    /**
     * The job runs only while local caching is enabled, caching is not suspended and the database
     * is open; otherwise value comes back untouched. With enqueue, a null future or any exception
     * from submit or get is logged, and the job then runs inline. If get throws after the worker
     * already started the job, for example on interruption, the job runs a second time.
     */
    fun <T> addDbJob(
        value: T,
        enqueue: Boolean,
        job: DbJob<Dao, T>
    ): T {
        Logger.dev(
            "BaseDataSource::addDbJob(). useCaching: " + appContext.isLocalCachingEnabled
                .toString() + ", currentUser: " + appContext.currentUser
                .toString() + ", db opened: " + database.isOpen
        )
        var value = value
        if (appContext.isLocalCachingEnabled
            && !appContext.isCacheSuspended
            && database.isOpen
        ) {
            if (enqueue) {
                try {
                    val future: Future<T>? = ExecutorUtils.submit(
                        dbExecutor
                    ) {
                        executeJob(job, value)
                    }
                    if (future != null) {
                        return future.get()
                    }
                    // caught below; the job then runs on the calling thread
                    throw RejectedExecutionException(
                        "dbWorker is not enabled!"
                    )
                } catch (th: Throwable) {
                    Logger.e(th)
                }
            }
            value = executeJob(job, value)
        }
        return value
    }

    /**
     * Ignores the caching flags and requires only an open database, so it still runs after
     * onDbError has switched local caching off. The background fallback is the same as in
     * addDbJob.
     */
    fun <T> addDbJobForced(
        value: T,
        runInBackground: Boolean,
        job: DbJob<Dao, T>
    ): T {
        Logger.dev(
            "BaseDataSource::addDbJobForced(). db opened: " + database.isOpen
        )
        if (!database.isOpen) {
            return value
        }
        if (runInBackground) {
            try {
                val future: Future<T>? = ExecutorUtils.submit(
                    dbExecutor
                ) {
                    executeJob(job, value)
                }
                if (future != null) {
                    return future.get()
                }
                // caught below; the job then runs on the calling thread
                throw RejectedExecutionException(
                    "dbWorker is not enabled!!"
                )
            } catch (th: Throwable) {
                Logger.e(th)
            }
        }
        return executeJob(job, value)
    }

    init {
        dbExecutor =
            ExecutorFactory.newSingleExecutor("bds-db")
    }
}
