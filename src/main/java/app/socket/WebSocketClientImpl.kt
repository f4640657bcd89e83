/*
 * Manages one live OkHttp WebSocket connection and turns its callbacks into events for registered
 * WebSocketEventListener instances. connect builds the URL and auth headers, opens a socket with
 * its own DNS copy and tags it with a fresh UUID. The OkHttp listener looks up that ID and
 * compares it with the current socket's ID, so late events from a replaced socket are reported
 * under their own ID and never change the current socket. Events go through one executor, so
 * listeners run off OkHttp's threads. currentSocket, connectionState and disconnectCalled are
 * shared by the synchronized connect/disconnect pair, the callbacks and the pinger.
 */
package app.socket

import app.api.Pinger
import app.concurrency.WebSocketUtils
import app.concurrency.WebSocketUtils.appendParam
import app.concurrency.Either
import app.concurrency.ExecutorFactory
import app.error.ConnectionClosedException
import app.error.SendbirdException
import app.error.ServerUnreachableException
import app.log.LogCategory
import app.log.LogLevel
import app.log.Logger
import app.queue.FallbackDns
import app.queue.ResolutionState
import app.sdk.AppContext
import app.state.ListenerBroadcaster
import app.state.ListenerRegistry
import command.SbCommand
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Listener add/remove calls are delegated to broadcaster, which is also the object the dispatch
 * methods broadcast through.
 */
internal class WebSocketClientImpl(
    private val appContext: AppContext,
    private val broadcaster: ListenerBroadcaster<WebSocketEventListener> = ListenerBroadcaster(false),
    private val dns: FallbackDns = FallbackDns(appContext.initParams.useDnsFallback),
) : WebSocketClient,
    ListenerRegistry<WebSocketEventListener> by broadcaster {
    /**
     * The only socket whose events may change state. connect replaces it, closeCurrentSocket sets
     * it to null, and callbacks compare their socket's ID against it.
     */
    private var currentSocket: WebSocket? = null

    /**
     * Holds text frames until a newline arrives, so text split across frames is joined before
     * dispatch. Any text after the last newline stays here until a later frame completes it.
     */
    private val messageBuffer = StringBuffer()

    private val executor: ExecutorService =
        ExecutorFactory.newSingleExecutor("wsci-d")

    /**
     * Built once on first use. A ping interval of 0 turns off OkHttp's own WebSocket pings,
     * leaving liveness checks to pinger. connect derives a per-connection client from this one.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient
            .Builder()
            .connectTimeout(appContext.timeouts.connectTimeout, TimeUnit.SECONDS)
            .pingInterval(0, TimeUnit.MILLISECONDS)
            .proxySelector(
                object : ProxySelector() {
                    // Reports failed proxy connections to the system default selector when one is
                    // installed, and otherwise does nothing.
                    override fun connectFailed(
                        uri: URI?,
                        sa: SocketAddress?,
                        ioe: IOException?,
                    ) {
                        ProxySelector.getDefault()?.connectFailed(uri, sa, ioe)
                    }

                    // Uses the system default proxy choice, but falls back to a direct connection
                    // when no default selector exists or it throws.
                    override fun select(uri: URI?): List<Proxy> {
                        return try {
                            ProxySelector.getDefault()?.select(uri)
                                ?: listOf(Proxy.NO_PROXY)
                        } catch (ex: Exception) {
                            listOf(Proxy.NO_PROXY)
                        }
                    }
                },
            ).build()
    }

    /**
     * Lazy so it can capture send and the later-initialized fields. A pong timeout is reported as
     * a failure of the current socket, with no resolution state, and allows a reconnect unless
     * disconnect was called.
     */
    private val pinger by lazy {
        Pinger(
            appContext,
            appContext.wsConfig.pingIntervalMs,
            appContext.wsConfig.pongTimeoutMs,
            send = this::send,
            onPongTimedOut = {
                val socketId = currentSocket?.getSocketId()
                if (socketId == null) {
                    Logger.debug(
                        "onPongTimedOut(webSocket: $currentSocket). Cannot find the webSocket ID.",
                    )
                    // With no registered current socket there is no ID to report against, so the
                    // timeout is dropped.
                    return@Pinger
                }
                dispatchFailureAsync(socketId, !disconnectCalled.get(), null, it)
            },
        )
    }

    /**
     * Set by disconnect and cleared by connect. Every closed or failed dispatch passes its
     * negation as allowReconnect, so a user-requested disconnect never asks for a reconnect.
     */
    private val disconnectCalled = AtomicBoolean(false)
    /**
     * Starts IDLE. connect sets CONNECTING, onOpen sets CONNECTED for the current socket, and
     * closeCurrentSocket or a failed request sets CLOSED.
     */
    private val connectionState =
        AtomicReference<WebSocketClient.ConnectionState>(WebSocketClient.ConnectionState.IDLE)

    /**
     * connect holds this lock while it closes the old socket, creates the new one and registers
     * its ID. Callbacks then take it briefly first, so an early callback does not read a null ID,
     * and the old socket's late events already see the new socket as current and leave it alone.
     */
    private val connectLock = Object()

    private val webSocketListener =
        object : WebSocketListener() {
            override fun onClosed(
                webSocket: WebSocket,
                code: Int,
                reason: String,
            ) {
                // waits until connect() has registered the socket
                synchronized(connectLock) {}
                Logger.log(
                    LogCategory.CONNECTION,
                    LogLevel.DEBUG to "Socket closed",
                    LogLevel.DEV to
                        "WebSocketClient[${
                            System.identityHashCode(
                                this,
                            )
                        }] onClosed(code: $code, reason: $reason) - disconnectCalled=${disconnectCalled.get()}",
                )
                // A null ID means the entries were already removed by an earlier
                // onClosed/onFailure for this socket, so the event is dropped.
                val socketId = webSocket.getSocketId()
                if (socketId == null) {
                    Logger.debug("onClosed(webSocket: $webSocket) Cannot find the webSocketId")
                    return
                }

                val currentSocketId = currentSocket?.getSocketId()
                Logger.debug(
                    "onClosed(webSocket: $webSocket, currentWebSocketId: $currentSocketId, triggeredWebSocketId : $socketId)",
                )

                // Only the current socket resets client state. A superseded socket still gets its
                // closed event dispatched under its own ID.
                if (currentSocketId == socketId) closeCurrentSocket()

                // Dispatched on the executor with error code 800200.
                dispatchClosedAsync(
                    socketId,
                    !disconnectCalled.get(),
                    SendbirdException("WS connection closed by server. $code", 800200),
                )
                // No call follows onClosed or onFailure, so the socket's entries go.
                webSocket.putSocketId(null)
                webSocket.putDnsResult(null)
            }

            override fun onFailure(
                webSocket: WebSocket,
                t: Throwable,
                response: Response?,
            ) {
                // waits until connect() has registered the socket
                synchronized(connectLock) {}
                Logger.log(
                    LogCategory.CONNECTION,
                    LogLevel.DEBUG to "Socket closed",
                    LogLevel.DEV to
                        "WebSocketClient[${
                            System.identityHashCode(
                                this,
                            )
                        }] onFailed - disconnectCalled=${disconnectCalled.get()}, $t, $response",
                )
                val socketId = webSocket.getSocketId()
                if (socketId == null) {
                    Logger.debug("onFailure(webSocket: $webSocket) Cannot find the webSocketId")
                    return
                }

                val currentSocketId = currentSocket?.getSocketId()
                Logger.debug(
                    "onFailure(webSocket: $webSocket, currentWebSocketId: $currentSocketId, triggeredWebSocketId : $socketId, dnsLookUpResult: ${webSocket.getDnsResult()?.state}",
                )

                if (currentSocketId == socketId) closeCurrentSocket()

                // The resolution state comes from the DNS copy attached in connect and must be
                // read before the entries are removed below.
                dispatchFailureAsync(
                    socketId,
                    !disconnectCalled.get(),
                    webSocket.getDnsResult()?.state,
                    ServerUnreachableException("Socket onFailure() called by $t", t),
                )
                webSocket.putSocketId(null)
                webSocket.putDnsResult(null)
            }

            override fun onMessage(
                webSocket: WebSocket,
                text: String,
            ) {
                // Any incoming frame counts as activity for the pinger, even one whose socket ID
                // is missing.
                pinger.onActive()

                val socketId = webSocket.getSocketId()
                if (socketId == null) {
                    Logger.debug("onMessage(webSocket: $webSocket, text). WebSocketId is null.")
                    return
                }

                // Example: frames "{a}\n{b" then "}\n" dispatch "{a}" after the first frame, keep
                // "{b", then dispatch "{b}" after the second. The newline itself is never part of
                // a message.
                messageBuffer.append(text)
                var index: Int
                while (messageBuffer.indexOf("\n").also { index = it } >= 0) {
                    val chunk = messageBuffer.substring(0, index)
                    // The delete includes the newline so the next search starts at the following
                    // message.
                    messageBuffer.delete(0, index + 1)
                    dispatchMessageAsync(socketId, chunk)
                }
            }

            override fun onMessage(
                webSocket: WebSocket,
                bytes: ByteString,
            ) {
                pinger.onActive()

                val socketId = webSocket.getSocketId()
                if (socketId == null) {
                    Logger.debug("onMessage(webSocket: $webSocket, bytes). WebSocketId is null.")
                    return
                }

                // Binary frames are not split on newlines. Each frame becomes one message after
                // UTF-8 decoding on the executor.
                dispatchBinaryMessageAsync(socketId, bytes.toByteArray())
            }

            override fun onOpen(
                webSocket: WebSocket,
                response: Response,
            ) {
                // waits until connect() has registered the socket
                synchronized(connectLock) {}
                Logger.debug("onOpen instance : ${this@WebSocketClientImpl}, ${webSocket.getDnsResult()?.state}")
                val socketId = webSocket.getSocketId()
                if (socketId == null) {
                    Logger.debug("onOpen() Cannot find the webSocketId")
                    return
                }

                val currentSocketId = currentSocket?.getSocketId()
                // A socket that opens after another connect replaced it is closed instead of being
                // reported, so only the current socket reaches CONNECTED.
                if (socketId == currentSocketId) {
                    connectionState.set(WebSocketClient.ConnectionState.CONNECTED)
                    // The handshake is null for non-TLS connections, so the TLS version is logged
                    // only when present.
                    response.handshake?.let {
                        val tlsVersion = it.tlsVersion.javaName
                        Logger.info(LogCategory.CONNECTION, "Socket opened: TLS version = $tlsVersion")
                    }
                    dispatchConnectedAsync(socketId, webSocket.getDnsResult()?.state)
                } else {
                    closeSocket(webSocket)
                }
            }
        }

    /**
     * Keyed by socket instance. Entries are added in connect(), read by the listener callbacks and
     * dropped by onClosed or onFailure.
     */
    private val socketIds = ConcurrentHashMap<WebSocket, String>()

    /**
     * Same lifecycle as socketIds. It keeps the DNS copy each socket used, so its resolution state
     * can be reported on open or failure.
     */
    private val dnsResults = ConcurrentHashMap<WebSocket, FallbackDns>()

    private fun WebSocket.getDnsResult(): FallbackDns? = dnsResults[this]

    private fun WebSocket.getSocketId(): String? = socketIds[this]

    /**
     * Null means remove because ConcurrentHashMap rejects null values.
     */
    private fun WebSocket.putDnsResult(dnsResult: FallbackDns?) {
        if (dnsResult == null) {
            dnsResults.remove(this)
        } else {
            dnsResults[this] = dnsResult
        }
    }

    /**
     * Null means remove because ConcurrentHashMap rejects null values. onClosed and onFailure use
     * this to drop a finished socket.
     */
    private fun WebSocket.putSocketId(socketId: String?) {
        if (socketId == null) {
            socketIds.remove(this)
        } else {
            socketIds[this] = socketId
        }
    }

    /**
     * The non-Async dispatch methods call the listeners on the calling thread. Only the Async
     * wrappers below call them, from executor tasks.
     */
    private fun dispatchClosed(
        socketId: String,
        allowReconnect: Boolean,
        e: SendbirdException,
    ) {
        broadcaster.broadcast {
            onClosed(socketId, allowReconnect, e)
        }
    }

    private fun dispatchFailure(
        socketId: String,
        allowReconnect: Boolean,
        resolutionState: ResolutionState?,
        e: SendbirdException,
    ) {
        broadcaster.broadcast {
            onFailed(socketId, allowReconnect, resolutionState, e)
        }
    }

    private fun dispatchMessage(
        socketId: String,
        message: String,
    ) {
        broadcaster.broadcast {
            onMessage(socketId, message)
        }
    }

    private fun dispatchBinaryMessage(
        buffer: ByteArray,
        socketId: String,
    ) {
        // If decodeUtf8 returns null, the frame is dropped and no listener is called. The argument
        // order is swapped relative to the Async wrapper.
        val message = WebSocketUtils.decodeUtf8(buffer) ?: return
        broadcaster.broadcast {
            onMessage(socketId, message)
        }
    }

    private fun dispatchConnected(
        socketId: String,
        resolutionState: ResolutionState?,
    ) {
        broadcaster.broadcast {
            onConnected(socketId, resolutionState)
        }
    }

    /**
     * Each Async wrapper submits one task to the executor, which moves listener work off OkHttp's
     * threads.
     */
    private fun dispatchClosedAsync(
        socketId: String,
        allowReconnect: Boolean,
        e: SendbirdException,
    ) {
        executor.execute {
            dispatchClosed(socketId, allowReconnect, e)
        }
    }

    private fun dispatchFailureAsync(
        socketId: String,
        allowReconnect: Boolean,
        resolutionState: ResolutionState?,
        e: SendbirdException,
    ) {
        executor.execute {
            dispatchFailure(socketId, allowReconnect, resolutionState, e)
        }
    }

    private fun dispatchMessageAsync(
        socketId: String,
        message: String,
    ) {
        executor.execute {
            dispatchMessage(socketId, message)
        }
    }

    private fun dispatchBinaryMessageAsync(
        socketId: String,
        buffer: ByteArray,
    ) {
        executor.execute {
            dispatchBinaryMessage(buffer, socketId)
        }
    }

    private fun dispatchConnectedAsync(
        socketId: String,
        resolutionState: ResolutionState?,
    ) {
        executor.execute {
            dispatchConnected(socketId, resolutionState)
        }
    }

    /**
     * Synchronized with disconnect, so two connects, or a connect and a disconnect, cannot run
     * together. Returns the new socket's ID, or the existing one when a connection is already
     * starting or open.
     */
    @Synchronized
    override fun connect(
        tokenOrKey: Either<Pair<String, String?>, String>,
        customWebSocketHostUrl: String?,
    ): String? {
        Logger.log(
            LogCategory.CONNECTION,
            LogLevel.DEBUG to
                "connect(" +
                "userId: ${tokenOrKey.leftOrNull()?.first}, " +
                "customWsHostUrl: $customWebSocketHostUrl, " +
                "${appContext.apiHost})",
            LogLevel.INTERNAL to "connect(userId: ${tokenOrKey.leftOrNull()?.first}, customWsHostUrl: $customWebSocketHostUrl, ${appContext.apiHost})",
        )

        // Fails before any state changes, so connectionState stays as it was.
        if (appContext.appId.isEmpty()) {
            throw SendbirdException(
                "Application ID is not set. Initialize SendbirdChat class.",
                800100,
            )
        }

        // Prevents a second socket while one is CONNECTING or CONNECTED, and returns its ID so
        // callers can still track it.
        if (connectionState.get() == WebSocketClient.ConnectionState.CONNECTING || connectionState.get() == WebSocketClient.ConnectionState.CONNECTED) {
            Logger.info(
                LogCategory.CONNECTION,
                "connect() abort connection request. current connectionState: ${connectionState.get()}",
            )
            return currentSocket?.getSocketId()
        }

        // Each connection gets its own DNS copy, so its resolution state stays separate from later
        // attempts. newBuilder shares the base client's proxy selector and other settings.
        val dnsCopy = dns.copy()
        val httpClient =
            getHttpClient().newBuilder()
                .dns(dnsCopy)
                .connectTimeout(appContext.timeouts.connectTimeout, TimeUnit.SECONDS)
                .build()

        // disconnectCalled is cleared so close or failure events of this new connection allow a
        // reconnect again.
        connectionState.set(WebSocketClient.ConnectionState.CONNECTING)
        disconnectCalled.set(false)

        val generatedSocketId = UUID.randomUUID().toString()
        try {
            // The old socket is closed here, inside the lock. Its callbacks therefore wait and
            // then see the new ID as current.
            synchronized(connectLock) {
                closeCurrentSocket()
                val wsHostUrl = WebSocketUtils.buildWsHostUrl(customWebSocketHostUrl, appContext.appId)
                val request = createRequest(tokenOrKey, wsHostUrl)
                val socket = httpClient.newWebSocket(request, webSocketListener)
                Logger.debug("WebSocket instance has been created[$socket]. ID = $generatedSocketId")
                // The ID and DNS entries are set before currentSocket so any callback that gets
                // past the lock finds them.
                socket.putSocketId(generatedSocketId)
                socket.putDnsResult(dnsCopy)
                currentSocket = socket
            }
        } catch (e: SendbirdException) {
            Logger.error("makeRequest exception: ${e.message}")
            connectionState.set(WebSocketClient.ConnectionState.CLOSED)
            throw e
        }

        // This UUID is the socketId passed to every listener event of this connection.
        return generatedSocketId
    }

    /**
     * Creates the web socket request with the url params and the auth header
     *
     * @param tokenOrKey    access token or session key
     * @param wsHostUrl     web socket host url
     * @return the request
     */
    private fun createRequest(
        tokenOrKey: Either<Pair<String, String?>, String>,
        wsHostUrl: String,
    ): Request {
        // Any exception while building the URL, headers or request is rethrown as a
        // SendbirdException with code 800110.
        Logger.verbose(LogCategory.CONNECTION, "++ wsHost : $wsHostUrl")

        try {
            // The user ID comes only from the left side of tokenOrKey, so a session-key connection
            // sends no user_id parameter.
            val urlParams = UrlParams(appContext, userId = tokenOrKey.leftOrNull()?.first)
            val url = createUrl(wsHostUrl, urlParams).toString()
            logConnectUrl(urlParams, url)
            return addAuthHeader(
                Request.Builder()
                    .header("User-Agent", "Jand/${appContext.sdkVersion}")
                    .header("Request-Sent-Timestamp", System.currentTimeMillis().toString()),
                tokenOrKey,
            ).url(url).build()
        } catch (e: Exception) {
            throw SendbirdException(e, 800110)
        }
    }

    private fun logConnectUrl(
        urlParams: UrlParams,
        url: String,
    ) {
        Logger.log(
            LogCategory.CONNECTION,
            LogLevel.DEBUG to "Socket connect url: $urlParams",
            LogLevel.INTERNAL to "Socket connect url: $url",
        )
    }

    /**
     * The right side is a session key and is sent as the WS auth header. The left side is a user
     * ID with an optional token sent as the WS token header. A left value with a null token adds
     * neither header.
     */
    private fun addAuthHeader(
        builder: Request.Builder,
        tokenOrKey: Either<Pair<String, String?>, String>,
    ): Request.Builder {
        var newBuilder = builder
        tokenOrKey.rightOrNull()?.let {
            newBuilder = newBuilder.header("SENDBIRD-WS-AUTH", it)
        }
        tokenOrKey.leftOrNull()?.second?.let {
            newBuilder = newBuilder.header("SENDBIRD-WS-TOKEN", it)
        }
        return newBuilder
    }

    @Suppress("SameParameterValue")
    private fun createUrl(
        wsHostUrl: String,
        urlParams: UrlParams,
    ): StringBuilder {
        // Fixed parameters are always appended in this order. Optional values go through
        // appendParam with the text each lambda builds.
        val sb = StringBuilder(wsHostUrl)
        // p means "platform"
        sb.append("/?p=Android")
        sb.append("&pv=" + appContext.platformVersion)
        sb.append("&sv=" + appContext.sdkVersion)
        sb.append("&ai=" + appContext.appId)
        sb.appendParam(urlParams.appVersion) { "&av=" + it }
        sb.append("&SB-User-Agent=" + urlParams.userAgent)
        sb.append("&include_extra_data=" + urlParams.includeExtraData)
        sb.appendParam(urlParams.sdkUserAgent) { "&SB-SDK-User-Agent=" + it }
        sb.appendParam(urlParams.userId) { "&user_id=" + it }
        sb.append("&active=" + urlParams.active)
        sb.appendParam(urlParams.expiringSession) { "&expiring_session=" + it }
        sb.append("&include_poll_details=1")
        sb.appendParam(urlParams.useLocalCache) { "&use_local_cache=" + it }

        // The pmce code is always sent.
        sb.append("&pmce=" + appContext.pmce.code)

        // uikit_config is added only when the flag is true and has no false form.
        if (urlParams.uiKitConfig) sb.append("&uikit_config=1")
        return sb
    }

    /**
     * Gives the JVM method its own name so it does not clash with the accessor generated for the
     * private lazy httpClient property.
     */
    @JvmName("sharedHttpClient")
    private fun getHttpClient() = httpClient

    /**
     * The command is serialized once and logged before sending. pinger also sends through this
     * method.
     */
    @Throws(SendbirdException::class)
    override fun send(command: SbCommand) {
        val msg = command.toWireString()
        Logger.info(LogCategory.CONNECTION, "Socket send: $msg")
        currentSocket?.let { socket ->
            try {
                // Exceptions from OkHttp are wrapped with code 800210.
                socket.send(msg)
            } catch (e: Exception) {
                throw SendbirdException(e, 800210)
            }
        } ?: run {
            // With no current socket, for example after disconnect or before connect, the command
            // is rejected with ConnectionClosedException.
            throw ConnectionClosedException("Websocket null when trying to send a command ${command}.")
        }
    }

    override fun startPinger() {
        pinger.start()
    }

    /**
     * Does nothing when already CLOSED.
     */
    @Synchronized
    override fun disconnect() {
        Logger.info(LogCategory.CONNECTION, "Socket disconnect()")
        if (connectionState.get() == WebSocketClient.ConnectionState.CLOSED) {
            Logger.info(LogCategory.CONNECTION, "++ socket is already disconnected()")
            return
        }
        // Set before closing so the resulting closed or failed event reports allowReconnect as
        // false.
        disconnectCalled.set(true)
        closeCurrentSocket()
    }

    /**
     * Does nothing when there is no current socket, so connectionState is then left unchanged.
     * Otherwise it stops the pinger before closing, so no ping is sent to a socket being torn
     * down.
     */
    private fun closeCurrentSocket() {
        Logger.info(LogCategory.CONNECTION, ">> WebSocketClientImpl::closeCurrentSocket(). socket: $currentSocket")
        currentSocket?.let {
            pinger.stop()
            closeSocket(it)
            currentSocket = null
            connectionState.set(WebSocketClient.ConnectionState.CLOSED)
        }
    }

    private fun closeSocket(webSocket: WebSocket) {
        Logger.debug("closeSocket(webSocket: $webSocket, webSocketId: ${webSocket.getSocketId()}")
        try {
            // Requests a normal close with code 1000. A failure here is only printed.
            webSocket.close(1000, "")
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cancel always runs after the close attempt, so the socket is released even if the
            // server never answers the close frame.
            webSocket.cancel()
        }
        Logger.debug("closeSocket(webSocket: $webSocket) finished.")
    }
}
