/*
 * Sends a session key request and blocks the caller until the queue's response arrives.
 */
package app.session

import app.concurrency.Response
import app.queue.RequestQueue
import app.request.SessionKeyRequest
import com.google.gson.JsonObject

internal fun RequestQueue.sendSessionKeyRequest(request: SessionKeyRequest): Response<JsonObject> = send(request).get()
