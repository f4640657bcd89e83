/*
 * Runs blocking REST calls through OkHttp. send joins the current host with the request path, adds
 * query parameters and headers, picks a normal or a long-timeout client, executes the call and
 * parses the body as a JSON object. Each call in flight is kept in a map from the call to its
 * request id, so cancelAll can cancel it from another thread. send removes its own entry when the
 * call finishes, however it ends.
 */
package app.api

import app.concurrency.getIntOrDefault
import app.concurrency.getStringOrDefault
import app.error.SendbirdException
import app.log.LogCategory
import app.log.Logger
import app.request.ApiRequest
import app.sdk.AppContext
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import stats.StatsManager
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The REST client on OkHttp. Every call carries the session key; an answer that is not 2xx is
 * turned into a [SendbirdException] with the server's code and message.
 */
internal class ApiClientImpl(
    private val context: AppContext,
    baseUrl: String,
    private val statsManager: StatsManager
) : ApiClient {
    /**
     * Volatile because setApiHost may run on a different thread from the send calls that read the
     * host.
     */
    @Volatile
    private var apiHost: String = baseUrl

    /**
     * Keyed by the call; the value is the request id, or an empty string when none was given.
     */
    private val calls = ConcurrentHashMap<Call, String>()

    /**
     * Built on first use, with the connect timeout taken from the context and a read timeout of 60
     * seconds.
     */
    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(context.timeouts.connectTimeout, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /** Uploads and other long calls get a longer read timeout. */
    private val longHttpClient: OkHttpClient by lazy {
        // newBuilder keeps httpClient's connection pool and dispatcher and changes only the read
        // timeout, to 300 seconds.
        httpClient.newBuilder().readTimeout(LONG_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS).build()
    }

    override fun setApiHost(apiHost: String) {
        Logger.debug("setApiHost($apiHost)")
        this.apiHost = apiHost
        // Also stored on the context, so code that reads context.apiHost sees the new host.
        context.apiHost = apiHost
    }

    @Throws(SendbirdException::class)
    override fun send(request: ApiRequest, requestId: String?): JsonObject {
        // Trailing slashes on the host are trimmed so that a url starting with a slash is joined
        // with a single slash. A string OkHttp cannot parse becomes an error with code 800110.
        val urlBuilder = try {
            (apiHost.trimEnd('/') + request.url).toHttpUrl().newBuilder()
        } catch (e: IllegalArgumentException) {
            throw SendbirdException(e, 800110)
        }
        // Plain params add one value per key. Repeated params add the key once per value, and a
        // null list adds nothing.
        request.params.forEach { (k, v) -> urlBuilder.addQueryParameter(k, v) }
        request.repeatedParams.forEach { (k, values) -> values?.forEach { urlBuilder.addQueryParameter(k, it) } }
        val body = request.body
        val method = request.method
        // OkHttp rejects a body on GET and requires one on methods such as POST and PUT, so a
        // missing body becomes null for GET and an empty body otherwise. Session-Key is sent only
        // when the context holds a key.
        val httpRequest = Request.Builder()
            .url(urlBuilder.build())
            .header("Accept", "application/json")
            .header("User-Agent", "Jand/${context.sdkVersion}")
            .header("Request-Sent-Timestamp", System.currentTimeMillis().toString())
            .apply { context.sessionKey?.let { header("Session-Key", it) } }
            .method(method, body ?: if (method == "GET") null else ByteArray(0).toRequestBody())
            .build()
        Logger.debug(LogCategory.CONNECTION, "API request: $method ${httpRequest.url}")
        // SyncMode.LONG selects the client with the 300-second read timeout.
        val client = if (request.okHttpType == SyncMode.LONG) longHttpClient else httpClient
        val call = client.newCall(httpRequest)
        // Stored before execute so that a cancelAll during the call can reach it.
        calls[call] = requestId ?: ""
        try {
            // use closes the response on every path, including the throws inside the block.
            call.execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = try {
                    // An empty body is parsed as an empty object, so a 2xx reply with no body
                    // returns {}.
                    JsonParser.parseString(text.ifEmpty { "{}" }).asJsonObject
                } catch (e: Exception) {
                    throw SendbirdException("Malformed response: $text", 800130)
                }
                // A reply fails when the status is not 2xx or when the body has error set to true.
                // The message and code default to "HTTP <status>" and 800220. These exceptions are
                // not IOExceptions, so the catch below passes them on unchanged.
                if (!response.isSuccessful || json.has("error") && json.get("error").asBoolean) {
                    throw SendbirdException(
                        json.getStringOrDefault("message", "HTTP ${response.code}"),
                        json.getIntOrDefault("code", 800220)
                    )
                }
                return json
            }
        } catch (e: IOException) {
            // isCanceled separates a cancel by cancelAll (code 800240) from a network failure
            // (code 800120).
            throw SendbirdException(if (call.isCanceled()) "Request canceled." else e.message, e, if (call.isCanceled()) 800240 else 800120)
        } finally {
            // Removed in finally so that the map never keeps a finished call, whether it returned
            // or threw.
            calls.remove(call)
        }
    }

    override fun clear() {
        // Only the map entries go; calls already running continue, and their own send later
        // removes nothing.
        calls.clear()
    }

    override fun cancelAll() {
        calls.keys.forEach { it.cancel() }
        calls.clear()
    }

    companion object {
        private const val READ_TIMEOUT_SECONDS = 60L
        private const val LONG_READ_TIMEOUT_SECONDS = 300L
    }
}
