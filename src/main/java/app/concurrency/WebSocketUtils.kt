/*
 * Connection helpers: choosing the websocket host, strict UTF-8 decoding of frames, and appending
 * optional query parts to a StringBuilder.
 */
package app.concurrency

import app.error.SendbirdException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Helpers of the websocket connect.
 */
object WebSocketUtils {
    /**
     * The host given to connect wins; otherwise the app's websocket host. A trailing '/' is cut,
     * because the query path is appended.
     */
    fun buildWsHostUrl(customWsHostUrl: String?, appId: String): String {
        // When neither a given host nor the app's websocket host is set, the connect fails with
        // code 800100.
        val host = customWsHostUrl ?: ApiHosts.wsHost
            ?: throw SendbirdException("No websocket host is set for the application $appId.", 800100)
        return host.trimEnd('/')
    }

    /**
     * Null when the bytes are not valid UTF-8.
     */
    fun decodeUtf8(bytes: ByteArray): String? = try {
        // With REPORT, malformed or unmappable bytes throw instead of turning into replacement
        // characters, so invalid frames give null rather than garbled text.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (e: CharacterCodingException) {
        null
    }

    /**
     * Appends the block's text only when the value is set.
     */
    fun <T> StringBuilder.appendParam(value: T?, block: (T) -> String): StringBuilder {
        // Returns the builder either way, so calls can be chained.
        if (value != null) append(block(value))
        return this
    }
}
