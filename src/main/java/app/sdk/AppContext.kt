/*
 * Holds the SDK's central mutable state, shared by reference across its components. That covers
 * init parameters, cache switches, the signed-in user and session key, connection flags, and fixed
 * timeout and socket settings. Many fields are volatile or atomic so that writes from one thread
 * are seen by others. The session key setter stamps the session start time, which SessionState
 * reads to report session length. requestQueue must be assigned before anything reads it.
 */
package app.sdk

import android.content.Context
import android.os.Build
import app.callbacks.ConnectionHandlerListener
import app.config.InitParams
import app.queue.RequestQueue
import app.state.ListenerBroadcaster
import app.state.NetworkConnectionMonitor
import app.user.CurrentUser
import java.util.concurrent.atomic.AtomicBoolean

/**
 * State shared by every part of the SDK: the init settings, the signed-in user and session, the
 * request queue and the connection flags.
 */
class AppContext internal constructor(
    internal val initParams: InitParams,
    internal val networkConnectionMonitor: NetworkConnectionMonitor,
    internal val connectionHandlers: ListenerBroadcaster<ConnectionHandlerListener>,
    internal val lifecycle: NetworkConnectionMonitor.Lifecycle
) {
    val appId: String
        get() = initParams.appId

    /**
     * Falls back to the given context when it returns no application context.
     */
    val applicationContext: Context
        get() = initParams.context.applicationContext ?: initParams.context

    /**
     * The local-cache switch; starts from InitParams.useCaching and is turned off on a DB error.
     */
    @Volatile
    var isLocalCachingEnabled: Boolean = initParams.useCaching

    /**
     * Turns the local cache on or off and returns whether it was on before.
     */
    fun changeUseLocalCache(useLocalCache: Boolean): Boolean {
        // For example, with caching on, calling with false returns true. After that, isDbClosed
        // reads true and isAutoResendEnabled reads false.
        val previous = isLocalCachingEnabled
        isLocalCachingEnabled = useLocalCache
        return previous
    }

    /** The database counts as closed once the local cache is off (see BaseDataSource.onDbError). */
    fun isDbClosed(): Boolean = !isLocalCachingEnabled

    var isCacheSuspended: Boolean = false
        @JvmName("isCacheSuspended") get

    var isMemoryCacheDisabled: Boolean = false

    @Volatile
    var currentUser: CurrentUser? = null

    var lastUserId: String = ""

    @Volatile
    var accessToken: String? = null

    @Volatile
    var sessionKey: String? = null
        set(value) {
            field = value
            // Setting a key at time 1000 stamps 1000. Setting null resets it to 0, the marker for
            // no session.
            sessionStartedAt = if (value != null) System.currentTimeMillis() else 0L
        }

    /** When the current session key was given; 0 while there is none. */
    @Volatile
    var sessionStartedAt: Long = 0L
        private set

    /** The session as the stats read it: sessionState.getElapsedMillis(). */
    val sessionState = SessionState()

    /**
     * It is an inner class, so it reads the live sessionStartedAt of its AppContext. A session
     * started at 1000 and read at 4000 reports 3000.
     */
    inner class SessionState {
        /** Milliseconds since the current session began; 0 without a session. */
        fun getElapsedMillis(): Long =
            sessionStartedAt.let { if (it == 0L) 0L else System.currentTimeMillis() - it }
    }

    val isLoggedIn: Boolean
        get() = currentUser != null

    val isLoggedOut: Boolean
        get() = currentUser == null

    @Volatile
    var isForeground: Boolean = initParams.isForeground

    fun isActive(): Boolean = lifecycle.isActive

    /**
     * Held as an AtomicBoolean, so isSocketConnected reads it without a lock.
     */
    val isConnected = AtomicBoolean(false)

    val isSocketConnected: Boolean
        get() = isConnected.get()

    val isNetworkConnected: Boolean
        get() = networkConnectionMonitor.isConnected

    fun isAutoResendEnabled(): Boolean = isLocalCachingEnabled

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    internal lateinit var requestQueue: RequestQueue

    var apiHost: String = ""

    /** Base timestamp for changelogs when no token is held yet. */
    var changelogBaseTs: Long? = null

    val sdkVersion: String = "4.0.0"

    val platformVersion: String = Build.VERSION.RELEASE ?: ""

    /**
     * Fixed at NONE, so the code sent in the connect URL is 0.
     */
    val pmce = Pmce.NONE

    val timeouts = Timeouts()

    val wsConfig = WebSocketConfig()

    val syncConfig = SyncConfig()

    val statsConfig = StatsConfig(DeviceInfo(Build.VERSION.RELEASE ?: ""))

    /** Per-message compression of the websocket; the code goes into the connect URL. */
    enum class Pmce(val code: Int) { NONE(0), DEFLATE(1) }

    /** In seconds. */
    data class Timeouts(
        val connectTimeout: Long = 10L,
        val authTokenTimeout: Long = 60L,
        val logiTimeout: Long = 10L
    )

    data class WebSocketConfig(val pingIntervalMs: Int = 15000, val pongTimeoutMs: Int = 5000)

    /** retryDelay in milliseconds. */
    data class SyncConfig(val retryDelay: Long = 1000L)

    data class DeviceInfo(val osVersion: String)

    data class StatsConfig(val deviceInfo: DeviceInfo)
}
