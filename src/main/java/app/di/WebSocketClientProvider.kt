/*
 * Single-method factory that builds a WebSocketClient from an AppContext.
 */
package app.di

import app.sdk.AppContext
import app.socket.WebSocketClient

internal fun interface WebSocketClientProvider {
    fun createWebSocketClient(context: AppContext): WebSocketClient
}
