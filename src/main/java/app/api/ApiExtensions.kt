package app.api

import app.concurrency.TimestampLog
import command.LoginEvent
import command.ReceiveCommand

internal fun TimestampLog.append(key: String) = record(key)

internal val ReceiveCommand.requestIdInPayload: String
    get() = getRequestIdInPayload()

internal fun app.sdk.AppContext.requestQueue(): app.queue.RequestQueue = requestQueue

internal fun app.sdk.AppContext.isForeground(): Boolean = isForeground

internal val LoginEvent.LoginSuccess.user: app.user.CurrentUser
    get() = connection.currentUser

internal val LoginEvent.LoginSuccess.connectionConfig: app.auth.LoginInfo
    get() = connection

internal val LoginEvent.LoginSuccess.appInfo: app.auth.AppInfo
    get() = connection.appInfo
