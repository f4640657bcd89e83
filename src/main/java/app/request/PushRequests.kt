/*
 * Defines the push-setting REST calls for a user: registering a push token, removing all tokens
 * and setting the push trigger option. Each one fills the URL-encoded user id into its endpoint
 * path.
 */
package app.request

import app.concurrency.encodeUrl
import app.concurrency.toRequestBody
import app.endpoint.ApiEndpoint
import app.user.CurrentUser
import com.google.gson.JsonObject
import okhttp3.RequestBody

/**
 * Registers the device's push token for the user; a unique token replaces the user's others.
 */
internal class RegisterPushTokenRequest(
    private val token: String,
    private val unique: Boolean,
    override val user: CurrentUser?
) : ApiRequest {
    override val url: String = ApiEndpoint.USERS_USERID_PUSH_GCM.publicUrl().format(user?.userId.encodeUrl())

    /**
     * Having a body makes this a POST by the ApiRequest default.
     */
    override fun buildBody(): RequestBody = JsonObject().apply {
        addProperty("gcm_reg_token", token)
        addProperty("is_unique", unique)
    }.toRequestBody()
}

/**
 * Removes every push token of the user.
 */
internal class UnregisterAllPushTokensRequest(override val user: CurrentUser?) : ApiRequest {
    override val url: String = ApiEndpoint.USERS_USERID_PUSH.publicUrl().format(user?.userId.encodeUrl())

    /**
     * DELETE with no body, since buildBody is not overridden.
     */
    override val method: String = "DELETE"
}

/**
 * Sets which messages the user gets pushes for ("all" or "off").
 */
internal class PushTriggerOptionRequest(
    private val option: String,
    override val user: CurrentUser?
) : ApiRequest {
    override val url: String = ApiEndpoint.USERS_USERID_PUSHPREFERENCE.publicUrl().format(user?.userId.encodeUrl())

    /**
     * PUT overrides the POST that the body would otherwise imply.
     */
    override val method: String = "PUT"

    override fun buildBody(): RequestBody = JsonObject().apply {
        addProperty("push_trigger_option", option)
    }.toRequestBody()
}
