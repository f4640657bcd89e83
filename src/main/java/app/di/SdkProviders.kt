/*
 * Assembles the main SDK object from init params and an application state handler, building its
 * shared dependencies in a fixed order. Data flows forward: the network monitor and listener
 * broadcaster feed AppContext, and AppContext plus one CurrentUserManager feed the command factory
 * and event dispatcher. The four factory providers are not called here. They are handed to the
 * main object, so replacing any constructor default changes how it later builds its socket, queue,
 * API client or database.
 */
package app.di

import android.content.Context
import android.net.ConnectivityManager
import app.concurrency.TimestampLog
import app.callbacks.ConnectionHandlerListener
import app.config.InitParams
import app.sdk.AppContext
import app.sdk.SendbirdChatMain
import app.state.ApplicationStateHandler
import app.state.ListenerBroadcaster
import app.state.NetworkConnectionMonitor
import app.protocol.CommandFactory
import app.event.EventDispatcher
import app.user.CurrentUserManager

internal data class SdkProviders(
    val webSocketClientProvider: WebSocketClientProvider = DefaultProviders.webSocketProvider,
    val requestQueueProvider: RequestQueueProvider = DefaultProviders.requestQueueProvider,
    val apiClientProvider: ApiClientProvider = DefaultProviders.apiClientProvider,
    val dbProvider: DbProvider = DefaultProviders.dbProvider
) {

    fun createMain(
        initParams: InitParams,
        applicationStateHandler: ApplicationStateHandler
    ): SendbirdChatMain {
        // Each TimestampLog.record call marks that the step before it has finished, so the gaps
        // between markers a to i time each construction step.
        TimestampLog.record("a")
        val listenerBroadCaster = ListenerBroadcaster<ConnectionHandlerListener>(true)
        TimestampLog.record("b")
        // The system service result is cast to a non-null type, so a missing connectivity service
        // throws here instead of yielding null.
        val connectivityManager = initParams.context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        TimestampLog.record("c")
        val networkConnectionMonitor = NetworkConnectionMonitor(
            connectivityManager = connectivityManager
        )
        TimestampLog.record("d")
        val appContext = AppContext(
            initParams,
            networkConnectionMonitor,
            listenerBroadCaster,
            applicationStateHandler.getLifecycle()
        )
        TimestampLog.record("e")
        // The same current user manager goes to the factory, the dispatcher and ChatMain, so they
        // all share one current user.
        val currentUserManager = CurrentUserManager()
        TimestampLog.record("f")
        val commandFactory = CommandFactory(appContext, currentUserManager)
        TimestampLog.record("g")
        val eventDispatcher = EventDispatcher(initParams.context, appContext, currentUserManager)
        TimestampLog.record("h")
        TimestampLog.record("scm_main_create")
        val main = SendbirdChatMain(
            initParams.appId,
            applicationStateHandler,
            networkConnectionMonitor,
            listenerBroadCaster,
            appContext,
            eventDispatcher,
            currentUserManager,
            commandFactory,
            requestQueueProvider,
            apiClientProvider,
            webSocketClientProvider,
            dbProvider
        )
        TimestampLog.record("scm_main_create_done")
        TimestampLog.record("i")
        return main
    }

    /**
     * Combines the other three providers with the usual 31 multiplier, so two instances that
     * differ only in dbProvider get the same hash.
     */
    override fun hashCode(): Int {
        // dbProvider is left out of the hash
        return (webSocketClientProvider.hashCode() * 31 + requestQueueProvider.hashCode()) * 31 +
            apiClientProvider.hashCode()
    }
}
