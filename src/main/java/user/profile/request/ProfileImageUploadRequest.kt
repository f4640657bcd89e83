package user.profile.request

import app.concurrency.encodeUrl
import app.concurrency.multipart
import app.concurrency.putIfNotNull
import app.endpoint.ApiEndpoint
import app.error.SendbirdException
import app.request.ApiRequest
import app.user.CurrentUser
import okhttp3.RequestBody
import java.io.File

/**
 * Represents a journey of updating user nickname and/or profile image in 1-single request to the server.
 *
 * @param nickname a new nickname for the user
 * @param profileFile a new profile image file that has been stored in the local system. this is mandatory
 *
 */
internal class ProfileImageUploadRequest(
    private val nickname: String?,
    private val profileFile: File,
    override val user: CurrentUser?,
) : ApiRequest {

    /**
     * Same users endpoint as UserProfileUpdateRequest. The userId is encoded before being placed
     * in the path.
     */
    override val url: String = String.format(ApiEndpoint.USERS_USERID.publicUrl(), user?.userId?.encodeUrl())

    @Throws(SendbirdException::class)
    override fun buildBody(): RequestBody {
        // Nickname is added only when non-null, so the multipart body may carry just the file.
        val params = HashMap<String, String>()
        params.putIfNotNull("nickname", nickname)
        // The image is sent as the "profile_file" part.
        return profileFile.multipart(params, "profile_file")
    }

}
