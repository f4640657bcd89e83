package app.session

import app.concurrency.Response
import app.queue.RequestQueue
import app.request.SessionKeyRequest
import app.sdk.AppContext
import com.google.gson.JsonObject

/**
 * The refresher's calls go through the request queue.
 */
internal val AppContext.apiClient: RequestQueue
    get() = requestQueue

internal fun RequestQueue.sendSessionKeyRequest(request: SessionKeyRequest): Response<JsonObject> = send(request).get()
