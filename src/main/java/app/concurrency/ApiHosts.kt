/*
 * Keeps the process-wide API and websocket hosts, which ChatClient.init writes before the core is
 * built. forAppId returns the API host for any app id and throws while that host is null.
 */
package app.concurrency

import app.error.SendbirdException

/**
 * The chat server's hosts as the app's settings name them; the start sets them before the SDK is
 * built. An API host looks like "https://host:port", a websocket host like "wss://host:port".
 */
object ApiHosts {
    @Volatile
    var apiHost: String? = null

    @Volatile
    var wsHost: String? = null

    /**
     * The default REST base of the given app.
     */
    fun forAppId(appId: String): String =
        apiHost ?: throw SendbirdException("No API host is set for the application $appId.", 800100)
}
