/*
 * Single-method factory that builds a RequestQueue from context, command router and session
 * interface.
 */
package app.di

import app.api.CommandRouter
import app.queue.RequestQueue
import app.sdk.AppContext
import app.sdk.SessionInterface

internal fun interface RequestQueueProvider {
    fun createRequestQueue(
        context: AppContext,
        commandRouter: CommandRouter,
        sessionInterface: SessionInterface
    ): RequestQueue
}
