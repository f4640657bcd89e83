/*
 * Declares what a session refresher needs from the session's owner: the services in use, a way to
 * fetch a token, a place to store the new session key, and a way to report the result.
 */
package app.handler

import app.callbacks.TokenRequestCallback
import app.model.ServiceType
import app.session.SessionKeyInfo
import app.session.SessionRefreshResult
import java.util.concurrent.Future

/**
 * What the session refresher asks of the session's owner.
 */
interface SessionHandler {
    fun getServices(): List<ServiceType>

    /** Asks the app for a new access token through the callback. */
    fun fetchNewToken(sessionTokenRequester: TokenRequestCallback)

    fun onSessionRefreshFinished(refreshResult: SessionRefreshResult)

    /** Stores a new session key; false when it was not kept. */
    fun setSessionKey(sessionKeyInfo: SessionKeyInfo): Boolean

    fun hasChatService(): Boolean

    /**
     * A null return gives the caller no future to wait on.
     */
    fun refreshSession(code: Int): Future<SessionRefreshResult>?
}
