/*
 * Small helpers for building HTTP requests: URL-encoding a value, adding map entries only when a
 * value or condition allows, writing the message payload flags as string params, and wrapping a
 * file and text params into a multipart form body.
 */
package app.concurrency

import message.filter.MessagePayloadFilter
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.net.URLConnection
import java.net.URLEncoder

/** URL-encodes a path or query value in UTF-8; null gives "". */
fun String?.encodeUrl(): String = if (this == null) "" else URLEncoder.encode(this, "UTF-8")

/**
 * A null value leaves the map untouched, so an entry already under key is kept and is not removed.
 */
fun MutableMap<String, String>.putIfNotNull(key: String, value: String?) {
    if (value != null) put(key, value)
}

/** The predicate runs first; when it returns false the map is left unchanged. */
fun <V> MutableMap<String, V>.putIf(key: String, value: V, predicate: () -> Boolean) {
    if (predicate()) put(key, value)
}

/** Adds the payload flags of a message list request. */
fun MutableMap<String, String>.putPayloadFilter(filter: MessagePayloadFilter) {
    // Each flag is written as "true" or "false", so all four params are always present whatever
    // the filter holds.
    put("with_sorted_meta_array", filter.includeMetaArray.toString())
    put("include_reactions", filter.includeReactions.toString())
    put("include_thread_info", filter.includeThreadInfo.toString())
    put("include_parent_message_info", filter.includeParentMessageInfo.toString())
}

/** A multipart form with the params as text parts and this file as the fileKey part. */
fun File.multipart(params: Map<String, String>, fileKey: String): RequestBody {
    // The type is guessed from the file name's extension only, not from the content; an unknown or
    // missing extension falls back to a generic binary type. Text params are added before the file
    // part, in the params map's iteration order.
    val mimeType = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    return MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        params.forEach { (key, value) -> addFormDataPart(key, value) }
        addFormDataPart(fileKey, name, asRequestBody(mimeType.toMediaType()))
    }.build()
}
