/*
 * Supplies the default factory instances that SdkProviders uses when no other provider is given.
 * Each public value is a fun-interface lambda that forwards to a private create function. Each
 * create function constructs the matching implementation class and passes its arguments through
 * unchanged. The database factory first prepares the local cache config and then builds a plain
 * DatabaseManager.
 */
package app.di

import app.api.ApiClient
import app.api.ApiClientImpl
import app.api.CommandRouter
import app.config.InitParams
import app.datasource.CacheDatabase
import app.datasource.DatabaseManager
import app.queue.RequestQueue
import app.queue.RequestQueueImpl
import app.sdk.AppContext
import app.sdk.SessionInterface
import app.socket.WebSocketClient
import app.socket.WebSocketClientImpl
import stats.StatsManager
import app.log.LogCategory
import app.log.Logger

internal object DefaultProviders {

    val webSocketProvider = WebSocketClientProvider { context ->
        createWebSocketClient(context)
    }

    val requestQueueProvider =
        RequestQueueProvider { context, commandRouter, sessionInterface ->
            createRequestQueue(context, commandRouter, sessionInterface)
        }

    val apiClientProvider = ApiClientProvider { context, baseUrl, statsManager ->
        createApiClient(context, baseUrl, statsManager)
    }

    val dbProvider = DbProvider { initParams ->
        createDb(initParams)
    }

    private fun createWebSocketClient(context: AppContext): WebSocketClient {
        return WebSocketClientImpl(context)
    }

    private fun createRequestQueue(
        context: AppContext,
        commandRouter: CommandRouter,
        sessionInterface: SessionInterface
    ): RequestQueue {
        return RequestQueueImpl(
            context,
            commandRouter,
            sessionInterface
        )
    }

    private fun createApiClient(
        context: AppContext,
        baseUrl: String,
        statsManager: StatsManager
    ): ApiClient {
        return ApiClientImpl(context, baseUrl, statsManager)
    }

    /**
     * Runs prepare() on the local cache config before building the database, and returns a
     * DatabaseManager in every case; the log line is the only record of which kind was built.
     */
    private fun createDb(initParams: InitParams): CacheDatabase {
        initParams.localCacheConfig.prepare()

        Logger.log(LogCategory.DB, "No SqlcipherConfig. try initialize plain db")
        return DatabaseManager()
    }
}
