package app.di

import app.concurrency.TimestampLog

internal fun TimestampLog.log(key: String) = record(key)
