package app.sdk

import app.concurrency.ExecutorFactory
import app.concurrency.TaskExecutor
import app.concurrency.TimestampLog
import java.util.concurrent.ExecutorService

internal fun ExecutorFactory.newSingleThreadExecutor(threadNamePrefix: String): ExecutorService =
    newSingleExecutor(threadNamePrefix)

internal fun ExecutorFactory.newCancelableExecutor(threadNamePrefix: String): TaskExecutor =
    newTaskExecutor(threadNamePrefix)

internal fun TimestampLog.mark(key: String) = record(key)
