/*
 * Holds the single SDK core for the process and routes every public call to it. init builds the
 * core once under a lock, then opens a latch so that callers who must wait for the core can block.
 * Calls that reach chatMain before init throw. Account requests for the connected user go through
 * sendForUser, which sends on the core's request queue. It answers on a private single-thread
 * executor, not the main thread.
 */
package app.chat

import android.app.Application
import android.content.Context
import app.callbacks.BaseChannelHandler
import app.callbacks.UserResultCallback
import app.command.UserUpdatedEvent
import app.concurrency.ApiHosts
import app.concurrency.Response
import app.concurrency.runOnCallbackThread
import app.config.GroupChannelCollectionCreateParams
import app.config.InitParams
import app.config.MessageCollectionCreateParams
import app.config.UserUpdateParams
import app.datasource.DatabaseFileManager
import app.error.ConnectionRequiredException
import app.error.SendbirdException
import app.listener.InitResultHandler
import app.messagecollection.GroupChannelCollection
import app.messagecollection.MessageCollection
import app.preferences.PreferenceStore
import app.push.PushToken
import app.request.ApiRequest
import app.request.PushTriggerOptionRequest
import app.request.RegisterPushTokenRequest
import app.request.UnregisterAllPushTokensRequest
import app.sdk.SendbirdChatMain
import app.state.ApplicationStateHandler
import app.user.CurrentUser
import com.google.gson.JsonObject
import user.profile.request.UserProfileUpdateRequest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * The entry point of the chat SDK: the app initialises it once, then connects a user and opens
 * channel and message collections through it.
 */
object ChatClient {
    /**
     * Written only inside the synchronized init and read without the lock everywhere else;
     * volatile lets other threads see the assigned core.
     */
    @Volatile
    private var main: SendbirdChatMain? = null
    /**
     * Opened once, right after main is assigned and before the core's initialize runs, so a waiter
     * can get the core while its initialize is still in progress.
     */
    private val initLatch = CountDownLatch(1)
    /**
     * Runs sendForUser's answers one at a time in submission order; each task blocks on its
     * response, so a slow request holds back the answers queued behind it.
     */
    private val callbackExecutor = Executors.newSingleThreadExecutor()

    /** Run by the channel manager once the local cache has loaded. */
    @Volatile
    var pendingTask: Runnable? = null

    /**
     * Builds the SDK for the app and opens its local cache. The chat server's hosts come from the
     * app's settings: [apiHost] like "https://host:port", [wsHost] like "wss://host:port".
     */
    @JvmStatic
    @Synchronized
    fun init(
        appId: String,
        context: Context,
        apiHost: String,
        wsHost: String,
        useCaching: Boolean = false,
        handler: InitResultHandler = object : InitResultHandler {}
    ) {
        // A later init changes nothing, not even the hosts, and its handler is never called.
        if (main != null) return
        // The hosts are stored before the core is built, so anything that reads ApiHosts during
        // createMain finds them.
        ApiHosts.apiHost = apiHost
        ApiHosts.wsHost = wsHost
        // Prefers the application context, which lives as long as the process; the given context
        // is kept only when that is null.
        val initParams = InitParams(appId, context.applicationContext ?: context, useCaching)
        PreferenceStore.init(initParams.context)
        // Registration needs an Application; with any other context the handler is built but never
        // registered.
        val applicationStateHandler = ApplicationStateHandler()
        (initParams.context as? Application)?.let { applicationStateHandler.register(it) }
        val chatMain = initParams.providers.createMain(initParams, applicationStateHandler)
        main = chatMain
        initLatch.countDown()
        // The caller's handler is handed to the core's initialize, which decides when it hears the
        // result.
        chatMain.initialize(initParams.context, handler)
    }

    /**
     * Every call that needs the core goes through this getter, so before init those calls throw
     * rather than return null.
     */
    internal val chatMain: SendbirdChatMain
        get() = main ?: throw SendbirdException("ChatClient is not initialized.", 800100)

    /**
     * The SDK core; with [waitForInit] it waits until init has run.
     */
    internal fun getChatMainBlocking(waitForInit: Boolean): SendbirdChatMain {
        // The wait has no timeout and lasts until some thread's init assigns main.
        if (waitForInit) initLatch.await()
        return chatMain
    }

    /**
     * Null before init and whenever the core's context holds no user; never throws.
     */
    val currentUser: CurrentUser?
        get() = main?.context?.currentUser

    /**
     * The property's JVM getter is already named getCurrentUser, so this function takes another
     * JVM name to avoid a clash; Java sees it as currentUserOrNull.
     */
    @JvmName("currentUserOrNull")
    fun getCurrentUser(): CurrentUser? = currentUser

    /**
     * Logs the user in over the websocket, at the hosts of the app's settings.
     */
    fun connect(
        userId: String,
        accessToken: String?,
        handler: UserResultCallback?
    ) {
        // Each connect passes a fresh random UUID string, so no two calls share that value; the
        // two nulls go through unchanged.
        chatMain.connect(userId, accessToken, null, null, UUID.randomUUID().toString(), handler)
    }

    /**
     * Runs the task on the main thread; a null task does nothing.
     */
    fun runOnMainExecutor(task: Runnable?) {
        // The task is always posted to the main looper, so it runs later even when this is called
        // on the main thread.
        runOnCallbackThread(task) { it.run() }
    }

    internal fun createGroupChannelCollection(params: GroupChannelCollectionCreateParams): GroupChannelCollection =
        chatMain.createChannelCollection(params)

    internal fun createMessageCollection(params: MessageCollectionCreateParams): MessageCollection =
        chatMain.createMessageCollection(params)

    fun addChannelHandler(identifier: String, handler: BaseChannelHandler) {
        chatMain.addHandler(identifier, handler)
    }

    /**
     * Takes the handler registered under the identifier out of the SDK and returns it.
     */
    fun removeChannelHandler(identifier: String): BaseChannelHandler? = chatMain.removeHandler(identifier)

    /**
     * value is the string put into the trigger-option request.
     */
    enum class PushTriggerOption(val value: String) {
        ALL("all"),
        OFF("off"),
    }

    fun setPushTriggerOption(option: PushTriggerOption, handler: (SendbirdException?) -> Unit) {
        sendForUser(handler) { user -> PushTriggerOptionRequest(option.value, user) }
    }

    fun registerGcmToken(token: String, unique: Boolean, handler: (PushToken?, SendbirdException?) -> Unit) {
        // No error becomes PushToken.SUCCESS and any error becomes PushToken.ERROR, with the error
        // passed alongside.
        sendForUser({ e -> handler(if (e == null) PushToken.SUCCESS else PushToken.ERROR, e) }) { user ->
            RegisterPushTokenRequest(token, unique, user)
        }
    }

    /**
     * Removes every push token of the current user.
     */
    fun unregisterAllPushTokens(handler: (SendbirdException?) -> Unit) {
        sendForUser(handler) { user -> UnregisterAllPushTokensRequest(user) }
    }

    /**
     * Sets the user's nickname and profile image URL; the updated user replaces the current one.
     */
    fun updateCurrentUserInfo(params: UserUpdateParams, handler: (SendbirdException?) -> Unit) {
        // On success the response JSON becomes the new CurrentUser before the caller's handler
        // runs.
        sendForUser(handler, { json ->
            val main = chatMain
            val updated = CurrentUser(main.context, json)
            // The update event is dispatched before the context's user is replaced.
            main.eventDispatcher.dispatch(UserUpdatedEvent(updated, json))
            main.context.currentUser = updated
        }) { user -> UserProfileUpdateRequest(params.nickname, params.profileImageUrl, null, user) }
    }

    fun getDatabaseSize(context: Context): Long = DatabaseFileManager.getDatabaseSize(context)

    /**
     * Deletes the local cache database; the error when it could not be removed.
     */
    fun clearCachedData(context: Context): Throwable? =
        if (DatabaseFileManager.deleteDatabase(context)) null
        else SendbirdException("Failed to delete the local cache database.", 800700)

    /**
     * Sends the user's request on the request queue and answers on the callback thread.
     */
    private fun sendForUser(
        handler: (SendbirdException?) -> Unit,
        onSuccess: (JsonObject) -> Unit = {},
        buildRequest: (CurrentUser) -> ApiRequest
    ) {
        // One read of the volatile field, so the check and the send below use the same core even
        // if init runs meanwhile.
        val main = main
        val user = main?.context?.currentUser
        if (main == null || user == null) {
            // Even this early failure is answered on the executor, so the handler never runs on
            // the caller's thread.
            callbackExecutor.execute { handler(ConnectionRequiredException("Connect a user before this call.")) }
            return
        }
        // The request is built and queued on the caller's thread; only the wait for its answer
        // moves to the executor.
        val future = main.requestQueue.send(buildRequest(user))
        callbackExecutor.execute {
            // get() blocks the executor's only thread until the response arrives.
            when (val response = future.get()) {
                is Response.Success -> {
                    // onSuccess runs first so that the handler sees its effects, such as the
                    // replaced current user.
                    onSuccess(response.value)
                    handler(null)
                }
                is Response.Failure -> handler(response.error)
            }
        }
    }
}
