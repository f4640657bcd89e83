/*
 * Tracks whether the device has a validated internet connection and tells subscribed
 * NetworkStateListener instances when that changes. register installs DefaultNetworkCallback as
 * the default network callback. Its capability changes feed checkNetworkState and its losses set
 * the state to false directly, and both paths end in updateConnected, which broadcasts only when
 * the stored value changes. Listener storage and broadcasting go to the ListenerBroadcaster passed
 * in, which also backs the ListenerRegistry methods. When registration throws or is skipped, a
 * RetryJob re-attempts it with a growing delay, and an optional Lifecycle can block attempts while
 * inactive.
 */
package app.state

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import app.concurrency.RetryJob
import app.log.Logger

internal class NetworkConnectionMonitor internal constructor(
    private val connectivityManager: ConnectivityManager,
    private val broadcaster: ListenerBroadcaster<NetworkStateListener> = ListenerBroadcaster(false),
) : ListenerRegistry<NetworkStateListener> by broadcaster {

    /**
     * Gates registration: while isActive is false, registerDefaultCallback does nothing, and
     * onRegistered runs after every successful registration.
     */
    internal interface Lifecycle {
        val isActive: Boolean
        fun onRegistered()
    }

    /**
     * Set to false before each attempt and to true only after registerDefaultNetworkCallback
     * returns; registerCallback reads it to decide whether to schedule a retry.
     */
    private var registered = false
    /**
     * One callback instance is reused, so the unregister-then-register sequence always targets the
     * same object.
     */
    private val networkCallback by lazy { DefaultNetworkCallback(this) }
    private val receiver by lazy { ConnectivityChangeReceiver(this) }

    private var lifecycle: Lifecycle? = null
    /**
     * Null before any check, so the first true or false result always broadcasts.
     */
    private var connected: Boolean? = null

    /** False until the first check has found a validated network. */
    val isConnected: Boolean
        get() = connected == true

    /**
     * Overload taking only a listener; it forwards to the delegated addListener, not to the keyed
     * subscribe.
     */
    fun subscribe(listener: NetworkStateListener) = addListener(listener)

    fun unsubscribe(listener: NetworkStateListener) = removeListener(listener)

    fun register(context: Context) = registerCallback(context)

    fun unregister(context: Context) = unregisterCallback(context)

    fun refresh() = checkNetworkState()
    private var retryJob: RetryJob? = null
    /**
     * Starts at 10000 ms and grows by retryStepMs on each tick that still finds the callback
     * unregistered.
     */
    private var retryDelayMs = 10000L
    private var retryStepMs = 10000L

    internal fun setLifecycle(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
    }

    private fun broadcastConnected() {
        Logger.debug("broadcastNetworkConnected")
        broadcaster.broadcast { onConnected() }
    }

    private fun broadcastDisconnected() {
        Logger.debug("broadcastNetworkDisconnected")
        broadcaster.broadcast { onDisconnected() }
    }

    /**
     * Capabilities passed in by the callback take precedence. Without them the active network is
     * queried, and a missing network or missing capabilities counts as disconnected. Example: with
     * no active network the result is false, so a stored true becomes false and onDisconnected is
     * broadcast.
     */
    internal fun checkNetworkState(networkCapabilities: NetworkCapabilities? = null) {
        Logger.debug("checkNetworkState. current state: $connected")
        val connected = networkCapabilities?.hasInternetAndValidated()
            ?: (
                connectivityManager.activeNetwork?.let { network ->
                    connectivityManager.getNetworkCapabilities(
                        network
                    )?.hasInternetAndValidated()
                } ?: false
                )
        updateConnected(connected)
    }

    internal fun registerCallback(context: Context) {
        Logger.debug("registerNetworkCallback")
        registerDefaultCallback(context)

        // If registering failed, retry later on a timer until it succeeds.
        if (!registered) {
            Logger.debug("registerNetworkCallback. register failed")
            // Cancelling the earlier job first leaves only the newest retry pending.
            retryJob?.cancel(true)
            // Example: the first failure schedules a job with 10000 ms. If its tick still finds
            // registration missing, retryDelayMs becomes 20000 for the next job, then 30000, and
            // so on.
            retryJob = RetryJob(
                tag = "a",
                interval = retryDelayMs,
                delay = retryDelayMs,
                repeat = false,
                { onRetryTick(context) }
            ).also { it.start() }
        }
    }

    private fun updateConnected(connected: Boolean?) {
        // Equal values return early, so repeated callbacks with the same result broadcast nothing;
        // a null value is stored without a broadcast.
        if (this.connected == connected) return
        this.connected = connected
        when (connected) {
            true -> broadcastConnected()
            false -> broadcastDisconnected()
            else -> {}
        }
    }

    private fun onRetryTick(context: Context) {
        // Registration may already have succeeded through another registerCallback call, in which
        // case the job is simply dropped.
        if (registered) {
            retryJob?.cancel(true)
            retryJob = null
        } else {
            retryDelayMs += retryStepMs
            registerCallback(context)
        }
    }

    private fun registerDefaultCallback(context: Context) {
        // An inactive lifecycle skips the attempt and leaves registered unchanged; a null
        // lifecycle never blocks.
        if (lifecycle?.isActive == false) return
        // Android rejects registering a callback that is already registered, so any earlier
        // registration is removed first; the error raised when none exists is only logged.
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: Throwable) {
            Logger.debug("unregister fails: ${e.message}")
        }
        // Cleared before the attempt, so a throwing register leaves the monitor marked
        // unregistered and a retry gets scheduled.
        registered = false
        try {
            Logger.debug("registerDefaultNetworkCallback")
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            registered = true
            retryJob?.cancel(true)
            retryJob = null
            lifecycle?.onRegistered()
        } catch (e: SecurityException) {
            Logger.warn("NetworkCallback register fails: ${e.message}. Auto-reconnection may not work.")
        } catch (t: Throwable) {
            Logger.warn("NetworkCallback register fails: ${t.message}. Auto-reconnection may not work.")
        }
    }

    /**
     * Errors, such as the callback not being registered, are logged instead of thrown.
     */
    internal fun unregisterCallback(context: Context) =
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (e: java.lang.Exception) {
            Logger.errorLog("unregisterNetworkCallback fails: ${e.message}")
        }

    internal class ConnectivityChangeReceiver(
        private val monitor: NetworkConnectionMonitor
    ) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            monitor.checkNetworkState()
        }
    }

    internal class DefaultNetworkCallback(
        private val monitor: NetworkConnectionMonitor
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * These capabilities are passed on, so checkNetworkState judges them directly instead of
         * querying the active network.
         */
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            Logger.debug(
                "onCapabilitiesChanged: ${monitor.connected}," +
                    " hasInternet: ${
                    networkCapabilities.hasCapability(
                        NET_CAPABILITY_INTERNET
                    )
                    }," +
                    " network validated: ${
                    networkCapabilities.hasCapability(
                        NET_CAPABILITY_VALIDATED
                    )
                    }"
            )
            monitor.checkNetworkState(networkCapabilities)
        }

        /**
         * Loss of the default network sets the state to false without checking capabilities.
         */
        override fun onLost(network: Network) {
            Logger.debug("Network lost : $network")
            monitor.updateConnected(false)
        }
    }
}
