/*
 * Reads typed values from Gson elements, returning null instead of throwing when the element does
 * not hold the requested kind. It also serializes elements into a JSON string or an OkHttp request
 * body. Every typed accessor goes through safeAccess, which logs the expected type on failure.
 */
package app.concurrency

import app.log.Logger
import app.state.JsonConverter
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.reflect.KClass
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

internal fun JsonElement.asElement(): JsonElement = this

internal fun JsonElement.asObjectOrNull(): JsonObject? =
    safeAccess(JsonObject::class) { asJsonObject }

internal fun JsonElement.asArrayOrNull(): JsonArray? =
    safeAccess(JsonArray::class) { asJsonArray }

internal fun JsonElement.asStringOrNull(): String? =
    safeAccess(String::class) { asString }

internal fun JsonElement.asLongOrNull(): Long? =
    safeAccess(Long::class) { asLong }

internal fun JsonElement.asIntOrNull(): Int? =
    safeAccess(Int::class) { asInt }

internal fun JsonElement.asDoubleOrNull(): Double? =
    safeAccess(Double::class) { asDouble }

internal fun JsonElement.asFloatOrNull(): Float? =
    safeAccess(Float::class) { asFloat }

internal fun JsonElement.asBooleanOrNull(): Boolean? =
    safeAccess(Boolean::class) { asBoolean }

internal fun JsonElement.toJsonString(): String {
    Logger.log("toJson: $this")
    return JsonConverter.gson.toJson(this)
}

internal fun JsonElement.toRequestBody(): RequestBody {
    Logger.log("Request body: $this")
    val body = JsonConverter.gson.toJson(this)
    // The body is labeled as JSON in UTF-8, and the text is the Gson serialization of this
    // element.
    return RequestBody.create("application/json; charset=utf-8".toMediaType(), body)
}

/**
 * Any exception from the accessor becomes a log line and a null result. The type argument is used
 * only in that message.
 */
private fun <T> JsonElement.safeAccess(type: KClass<*>, accessor: JsonElement.() -> T?): T? =
    try {
        accessor()
    } catch (e: Exception) {
        Logger.log("Expected [$type] value in $this.")
        null
    }

/**
 * Returns default whenever the element is not a JSON object, for example an array or a primitive.
 */
internal fun JsonElement.objectOrDefault(default: JsonObject): JsonObject =
    this.asObjectOrNull() ?: default
