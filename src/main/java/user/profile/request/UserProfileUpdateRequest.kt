package user.profile.request

import app.concurrency.encodeUrl
import app.concurrency.putValue
import app.concurrency.toRequestBody
import app.endpoint.ApiEndpoint
import app.request.ApiRequest
import app.user.CurrentUser
import com.google.gson.JsonObject
import okhttp3.RequestBody

/**
 * Represents a journey of updating user nickname and/or profile image in 1-single request to the server.
 *
 * @param nickname a new nickname for the user
 * @param profileUrl a profile image URL
 *
 */
internal class UserProfileUpdateRequest(
    private val nickname: String?,
    private val profileUrl: String?,
    private val preferredLanguages: List<String>?,
    override val user: CurrentUser?,
) : ApiRequest {
    /**
     * The userId is encoded before it goes into the path, the same way as in
     * ProfileImageUploadRequest.
     */
    override val url: String = String.format(ApiEndpoint.USERS_USERID.publicUrl(), user?.userId?.encodeUrl())

    /**
     * Sends a profile URL instead of a file, so no multipart body is built.
     */
    override fun buildBody(): RequestBody =
        JsonObject().apply {
            putValue("nickname", nickname)
            putValue("profile_url", profileUrl)
            putValue("preferred_languages", preferredLanguages)
        }.toRequestBody()
}
