/*
 * Exposes the current session key, whether one is held or saved, and refreshes triggered by an
 * error code.
 */
package app.sdk

import app.session.SessionRefreshResult
import java.util.concurrent.Future

/**
 * The session key of the current user and its refresh.
 */
interface SessionInterface {
    fun getSessionKey(): String?

    fun hasSessionKey(): Boolean

    fun hasSavedSessionKey(): Boolean

    fun refreshSessionKey(code: Int): Future<SessionRefreshResult>?

    fun isRefreshingSession(): Boolean
}
