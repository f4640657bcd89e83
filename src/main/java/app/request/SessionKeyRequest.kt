/*
 * Builds the POST that asks for a new session key. It carries the app id, an optional access
 * token, the requested services and whether the session expires.
 */
package app.request

import app.concurrency.encodeUrl
import app.concurrency.toRequestBody
import app.endpoint.ApiEndpoint
import app.model.ServiceType
import app.user.CurrentUser
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.RequestBody

/**
 * Asks for a new session key of the user for the given services; the answer holds "key" and
 * "services".
 */
internal class SessionKeyRequest(
    private val appId: String,
    private val authToken: String?,
    private val services: List<ServiceType>,
    private val expiringSession: Boolean,
    override val user: CurrentUser
) : ApiRequest {
    override val url: String = ApiEndpoint.USERS_USERID_SESSIONKEY.publicUrl().format(user.userId.encodeUrl())

    override fun buildBody(): RequestBody = JsonObject().apply {
        addProperty("app_id", appId)
        // The access_token field is left out entirely when there is no token.
        authToken?.let { addProperty("access_token", it) }
        // Services go by their wire value, so [Chat, Feed] sends ["chat","feed"].
        add("services", JsonArray().apply { services.forEach { add(it.value) } })
        addProperty("expiring_session", expiringSession)
    }.toRequestBody()
}
