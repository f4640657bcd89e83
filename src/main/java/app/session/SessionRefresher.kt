/*
 * Contract to schedule a session refresh with a code and request timestamp, or to cancel it.
 */
package app.session

import java.util.concurrent.Future

interface SessionRefresher {

    fun scheduleRefresh(code: Int, requestTs: Long): Future<SessionRefreshResult>

    fun cancelRefresh(interruptIfRunning: Boolean)
}
