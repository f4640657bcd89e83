/*
 * Describes one storage upload for the request queue. The body is LONG-mode multipart, with the
 * file under the "file" part and channel_url as a form field. Optional thumbnail sizes and
 * progress reporting are tied to requestId.
 */
package app.message.request

import app.concurrency.FileBody
import app.endpoint.ApiEndpoint
import network.ProgressHandler
import app.request.ApiRequest
import app.message.ThumbnailSize
import app.error.SendbirdException
import java.io.File
import java.util.LinkedHashMap
import okhttp3.RequestBody
import app.api.SyncMode

/**
 * Uploads a file to storage. channel_url travels as an extra form field beside the "file" part.
 */
internal class FileUploadRequest(
    override val requestId: String,
    private val file: File,
    val fileName: String?,
    val mimeType: String?,
    private val thumbnailSizes: List<ThumbnailSize>?,
    private val channelUrl: String,
    private val handler: ProgressHandler?
) : ApiRequest {
    var isPending = false

    /**
     * Every upload goes to the same storage endpoint, so the channel is named only inside the
     * body.
     */
    override val url: String = ApiEndpoint.STORAGE_FILE.publicUrl()

    /**
     * Marked LONG, unlike the default priority other requests use.
     */
    override val okHttpType: SyncMode = SyncMode.LONG

    /**
     * Each read creates a new FileBody for the file, tied to requestId and the optional progress
     * handler.
     */
    @Throws(SendbirdException::class)
    override fun buildBody(): RequestBody {
            // LinkedHashMap keeps the extra fields in insertion order.
            val map = LinkedHashMap<String, String>()
            map["channel_url"] = channelUrl
            // MessageSender passes the pending message's requestId here, so progress reports and
            // the queued send refer to the same message.
            return FileBody.create(
                file,
                map,
                "file",
                thumbnailSizes,
                requestId,
                handler
            )
        }
}
