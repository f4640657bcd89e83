/*
 * Owns the current Session and its SessionRefresher, driven by connection commands through
 * onEvent. ConnectingParams replaces both, AuthenticatedInfo stores the server's key,
 * LogoutCommand drops both and wipes saved prefs, and ExpireCommand starts a refresh. Refresh
 * outcomes return through onSessionRefreshFinished and go to the state listener and the callbacks
 * handler. Between a logout and the next connect, session and refresher are null, so key queries
 * give null or empty and refresh requests return null.
 */
package app.session

import app.callbacks.CompletionHandler
import app.callbacks.TokenRequestCallback
import app.command.AuthenticatedInfo
import app.command.ConnectingParams
import app.command.InternalDisconnectedCommand
import app.command.LogoutCommand
import app.command.NoOpCommand
import app.command.ReconnectingCommand
import app.concurrency.runOnCallbackThread
import app.sdk.AppContext
import command.ExpireCommand
import app.core.BaseCommand
import app.connection.context.LogoutReason
import app.model.ServiceType
import app.event.CommandHandler
import app.handler.SessionHandler
import app.listener.SessionStateListener
import app.log.Logger
import java.util.concurrent.Future

class SessionManagerImpl(
    private val context: AppContext
) : SessionApi, CommandHandler, SessionHandler {

    private val sessionKeyPrefs by lazy { SessionKeyPrefs(context.applicationContext) }

    var session: Session? = null

    var sessionListener: SessionStateListener? = null

    var callbacks: CompletionHandler? = null

    fun setSessionStateListener(listener: SessionStateListener) {
        sessionListener = listener
    }

    private var refresher: SessionRefresher? = null

    override fun getSessionKey(): String? {
        return session?.sessionKey
    }

    override fun getServices(): List<ServiceType> {
        return session?.services ?: emptyList()
    }

    override fun fetchNewToken(sessionTokenRequester: TokenRequestCallback) {
        Logger.debug("fetchNewToken")
        // Forwards the requester to the callbacks handler's onResult, on the callback thread.
        runOnCallbackThread(callbacks) { it.onResult(sessionTokenRequester) }
    }

    override fun onSessionRefreshFinished(refreshResult: SessionRefreshResult) {
        Logger.debug("onUpdateSessionTaskFinished: $refreshResult")
        when (refreshResult) {
            is SessionRefreshed -> {
                // Only the first successful refresh is reported; later successful refreshes finish
                // silently.
                if (refreshResult.firstRefresh) {
                    sessionListener?.onSessionRefreshed()
                    runOnCallbackThread(callbacks) { it.onComplete() }
                }
            }

            is RefreshError -> {
                sessionListener?.onSessionError(refreshResult.error)
                runOnCallbackThread(callbacks) { it.onError(refreshResult.error) }
            }

            is RefreshFailure -> {
                // The listener closes the session and receives a lambda that calls onStart on the
                // callbacks handler; when that lambda runs is up to the listener.
                sessionListener?.onSessionClosed { runOnCallbackThread(callbacks) { it.onStart() } }
            }
        }
    }

    override fun refreshSession(code: Int): Future<SessionRefreshResult>? {
        Logger.verbose("refreshSession: $code, session null: ${session == null}.")
        // With no refresher this returns null and leaves refreshFuture unchanged; otherwise the
        // request is stamped with the current time and its future kept for isRefreshingSession.
        return refresher?.scheduleRefresh(code, System.currentTimeMillis())?.also { refreshFuture = it }
    }

    @Volatile
    private var refreshFuture: Future<SessionRefreshResult>? = null

    override fun refreshSessionKey(code: Int): Future<SessionRefreshResult>? = refreshSession(code)

    /**
     * True only while a future exists and has not finished; no future or a finished one reads
     * false.
     */
    override fun isRefreshingSession(): Boolean = refreshFuture?.isDone == false

    override fun hasChatService(): Boolean {
        return session?.services?.contains(ServiceType.Chat) == true
    }

    override fun hasSessionKey(): Boolean = getSessionKey() != null

    override fun hasSavedSessionKey(): Boolean {
        return sessionKeyPrefs.getStoredSessionKey() != null
    }

    override fun setSessionKey(sessionKeyInfo: SessionKeyInfo): Boolean {
        return session?.setSessionKey(sessionKeyInfo) ?: false
    }

    @Synchronized
    fun clearSession(interruptThread: Boolean) {
        Logger.debug("clearSession(interruptRefresher=$interruptThread)")
        session = null
        refresher?.cancelRefresh(interruptThread)
        refresher = null
    }

    @Synchronized
    fun createNewSession(command: ConnectingParams) {
        Logger.debug("createNewSession: ${command.userId}")
        // Clearing first cancels any old refresher, interrupting it, before its replacement is
        // created.
        clearSession(true)
        session = Session.create(command.userId, sessionKeyPrefs)
        // The refresher receives only whether callbacks was set at this moment; assigning
        // callbacks later does not change that flag.
        refresher = SessionRefresherImpl(context, command.authToken, callbacks != null, this)
    }

    fun logoutSession(reason: LogoutReason) {
        Logger.debug(">> SessionManagerImpl::logoutSession($reason)")
        // A revoked token cancels the refresher without interrupting it, and every other reason
        // interrupts it; saved prefs are wiped in both cases.
        val interruptThread = reason != LogoutReason.SESSION_TOKEN_REVOKED
        clearSession(interruptThread)
        sessionKeyPrefs.clear()
    }

    // CommandHandler
    override fun onEvent(command: BaseCommand, completionHandler: () -> Unit) {
        Logger.verbose("onEvent(command: $command)")

        when {
            command is AuthenticatedInfo -> {
                Logger.verbose("AuthenticationCommand ${command::class.java}")
                Logger.debug("_____ connected session=${session != null}")
                // A missing key ends the handling early but still calls the completion handler
                // once.
                val sessionKey = command.sessionKey ?: return completionHandler()
                val sessionKeyInfo = SessionKeyInfo(sessionKey, command.services)
                // The Boolean result is not checked, so a key refused for a lower service weight
                // is dropped quietly.
                session?.setSessionKey(sessionKeyInfo)
            }

            command is ConnectingParams -> {
                createNewSession(command)
            }

            command is LogoutCommand -> {
                logoutSession(command.reason)
            }

            command is ReconnectingCommand -> {
                // do nothing
            }

            command == NoOpCommand -> {
                // do nothing
            }

            command is InternalDisconnectedCommand -> {
                // do nothing
            }

            command is ExpireCommand -> {
                // The command's reason value is the error code that the refresh starts from.
                refreshSession(command.reason)
            }
        }
        // Every path except the early return above reaches this call, so the handler runs once per
        // event.
        completionHandler()
    }
}
