/*
 * Holds a finished upload and turns it into the JSON object that a file message command carries.
 */
package app.message

import app.concurrency.putValue
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * An uploaded file as it is sent in a FILE command: url, name, type, size, thumbnails and
 * require_auth.
 */
class UploadableFileUrlInfo(
    val fileUrl: String,
    val thumbnails: JsonArray?,
    val requireAuth: Boolean,
    val fileSize: Int,
    val fileName: String? = null,
    mimeType: String? = null
) {
    /**
     * The constructor's mimeType, kept under this name and written out as the "type" field.
     */
    val fileType: String? = mimeType

    /**
     * url, size and require_auth are always written with addProperty; name, type and thumbnails go
     * through putValue, the helper used for the nullable fields.
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("url", fileUrl)
        putValue("name", fileName)
        putValue("type", fileType)
        addProperty("size", fileSize)
        putValue("thumbnails", thumbnails)
        addProperty("require_auth", requireAuth)
    }
}
