/*
 * Declares the REST client: the host can change at run time, send returns the reply JSON or
 * throws, and clear and cancelAll drop in-flight calls.
 */
package app.api

import app.error.SendbirdException
import app.request.ApiRequest
import com.google.gson.JsonObject

/**
 * Sends REST calls to the API host and returns the JSON the server answered.
 */
internal interface ApiClient {
    fun setApiHost(apiHost: String)

    @Throws(SendbirdException::class)
    fun send(request: ApiRequest, requestId: String?): JsonObject

    /** Forgets the calls in flight without cancelling them. */
    fun clear()

    /** Cancels the calls in flight. */
    fun cancelAll()
}
