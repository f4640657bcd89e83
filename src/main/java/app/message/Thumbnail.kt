/*
 * Holds one thumbnail's stored URL and dimensions. Three public constructors cover the shapes a
 * thumbnail arrives in: a JSON object, a bare URL string, or only a requested maximum size. Each
 * fills the values it lacks with 0 or "". The private constructor takes every value at once, and
 * only the url getter combines realUrl with the context's token.
 */
package app.message

import app.concurrency.getIntOrDefault
import app.concurrency.getStringOrDefault
import app.sdk.AppContext
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * A thumbnail of a file message: its URL and size ("url", "real_width", "real_height", or the
 * requested "width"/"height" of one still to be made). With requireAuth the URL needs the
 * access token.
 */
class Thumbnail private constructor(
    private val context: AppContext,
    private val requireAuth: Boolean,
    val realUrl: String,
    val maxWidth: Int,
    val maxHeight: Int,
    val realWidth: Int,
    val realHeight: Int
) {
    /**
     * "width" and "height" fill maxWidth and maxHeight, while "real_width" and "real_height" fill
     * the real size.
     */
    constructor(context: AppContext, obj: JsonObject, requireAuth: Boolean) : this(
        context, requireAuth, obj.getStringOrDefault("url", ""),
        obj.getIntOrDefault("width", 0), obj.getIntOrDefault("height", 0),
        obj.getIntOrDefault("real_width", 0), obj.getIntOrDefault("real_height", 0)
    )

    constructor(context: AppContext, requireAuth: Boolean, realUrl: String) : this(context, requireAuth, realUrl, 0, 0, 0, 0)

    /**
     * The URL is empty, so url returns "" even with requireAuth set.
     */
    constructor(context: AppContext, requireAuth: Boolean, maxWidth: Int, maxHeight: Int) :
        this(context, requireAuth, "", maxWidth, maxHeight, 0, 0)

    val url: String
        get() = if (requireAuth && realUrl.isNotEmpty()) "$realUrl?auth=${context.accessToken}" else realUrl

    fun toJson(): JsonElement = JsonObject().apply {
        // Writes realUrl, not url, so the token never lands in the JSON.
        addProperty("url", realUrl)
        addProperty("width", maxWidth)
        addProperty("height", maxHeight)
        addProperty("real_width", realWidth)
        addProperty("real_height", realHeight)
    }

    override fun toString(): String = "Thumbnail(url='$realUrl', maxWidth=$maxWidth, maxHeight=$maxHeight)"
}
