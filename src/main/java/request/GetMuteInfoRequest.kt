/*
 * Builds the GET URL once at construction: isOpenChannel picks the open or group channel mute
 * endpoint, and the channel URL and the current user id are URL-encoded into it.
 */
package request

import app.concurrency.encodeUrl
import app.endpoint.ApiEndpoint
import app.request.ApiRequest
import app.user.CurrentUser

/**
 * GET the current user's mute state in a channel ("is_muted", and while muted "remaining_duration",
 * "end_at", "description").
 */
internal class GetMuteInfoRequest(
    isOpenChannel: Boolean,
    channelUrl: String,
    override val user: CurrentUser?
) : ApiRequest {
    override val url: String =
        (if (isOpenChannel) ApiEndpoint.OPENCHANNELS_CHANNELURL_MUTE_USERID else ApiEndpoint.GROUPCHANNELS_CHANNELURL_MUTE_USERID)
            .publicUrl().format(channelUrl.encodeUrl(), (user?.userId ?: "").encodeUrl())
}
