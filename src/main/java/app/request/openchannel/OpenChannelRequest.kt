/*
 * Builds the GET for one open channel, URL-encoding the channel URL into the path; isInternal
 * picks the internal path.
 */
package app.request.openchannel

import app.concurrency.encodeUrl
import app.endpoint.ApiEndpoint
import app.request.ApiRequest

/** GET one open channel; an SDK-internal fetch goes under the internal path. */
internal class OpenChannelRequest(channelUrl: String, isInternal: Boolean) : ApiRequest {
    override val url: String = ApiEndpoint.OPENCHANNELS_CHANNELURL.url(isInternal).format(channelUrl.encodeUrl())
}
