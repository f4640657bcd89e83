/*
 * Builds the GET for one feed channel, URL-encoding the channel URL into the path; isInternal
 * picks the internal path.
 */
package app.request.feedchannel

import app.concurrency.encodeUrl
import app.endpoint.ApiEndpoint
import app.request.ApiRequest

/** GET one feed channel; an SDK-internal fetch goes under the internal path. */
internal class FeedChannelRequest(channelUrl: String, isInternal: Boolean) : ApiRequest {
    override val url: String = ApiEndpoint.FEEDCHANNELS_CHANNELURL.url(isInternal).format(channelUrl.encodeUrl())
}
