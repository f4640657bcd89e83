/*
 * Parses one file entry of a multiple-files message from JSON and writes it back with toJson. Each
 * field reads its primary key first, then an alternate key, then an empty or zero default, so a
 * missing key yields a default value.
 */
package app.message

import app.concurrency.getArrayOrNull
import app.concurrency.getBooleanOrDefault
import app.concurrency.getIntOrDefault
import app.concurrency.getStringOrDefault
import app.sdk.AppContext
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** One file of a multiple-files message ("url", "file_name", "file_type", "file_size", "thumbnails"). */
class FileItem(context: AppContext, obj: JsonObject) {
    val url: String = obj.getStringOrDefault("url", "")
    val fileName: String = obj.getStringOrDefault("file_name", obj.getStringOrDefault("name", ""))
    val mimeType: String = obj.getStringOrDefault("file_type", obj.getStringOrDefault("type", ""))
    val fileSize: Int = obj.getIntOrDefault("file_size", obj.getIntOrDefault("size", 0))
    val requireAuth: Boolean = obj.getBooleanOrDefault("require_auth", false)
    /**
     * Entries that are not objects are skipped, and a missing array gives an empty list. Every
     * thumbnail takes this item's requireAuth flag.
     */
    val thumbnails: List<Thumbnail> = obj.getArrayOrNull("thumbnails")
        ?.filter { it.isJsonObject }
        ?.map { Thumbnail(context, it.asJsonObject, requireAuth) } ?: emptyList()

    /**
     * Always writes the primary keys. Input that used "name", "type" or "size" comes back under
     * "file_name", "file_type" and "file_size".
     */
    fun toJson(): JsonObject = JsonObject().apply {
        addProperty("url", url)
        addProperty("file_name", fileName)
        addProperty("file_type", mimeType)
        addProperty("file_size", fileSize)
        addProperty("require_auth", requireAuth)
        add("thumbnails", JsonArray().also { a -> thumbnails.forEach { a.add(it.toJson()) } })
    }

    override fun toString(): String = "FileItem(url='$url', fileName='$fileName', mimeType='$mimeType', fileSize=$fileSize)"
}
